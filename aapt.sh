#!/usr/bin/env bash
# Unpacks each aar that maven-dependency-plugin copied into target/aar, puts its classes.jar into
# target/classes (so it is on the compile and test classpath), and makes R
# (target/generated-sources/r) and target/resources.ap_ with Debian's aapt from src/main/res and the
# res/ of each aar. The classes of the tests' aars go into target/aar-test/classes,
# which surefire adds to the test classpath.
set -euo pipefail
cd "$(dirname "$0")"
out=target/generated-sources/r
mkdir -p "$out" target/classes
res=(-S src/main/res)
pkgs=()
for file in target/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
  if [ -f "$aar/classes.jar" ]; then (cd target/classes && jar xf "../../$aar/classes.jar"); fi
  if [ -d "$aar/res" ]; then
    # aapt v1 rejects <id name="..."/> in values
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
  fi
  if [ -s "$aar/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf target/aar-test/classes && mkdir -p target/aar-test/classes
for file in target/aar-test/*.aar; do
  [ -e "$file" ] || continue
  (cd target/aar-test && jar xf "$(basename "$file")" classes.jar && cd classes && jar xf ../classes.jar)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  ${extra:+--extra-packages "$extra"}
