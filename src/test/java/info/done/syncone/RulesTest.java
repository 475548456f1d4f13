/*
 * Tests the pure rules of the syncone layer with no database or server. They cover which field
 * types share a group, column DDL and defaults per type, and lenient conversion of objects to long
 * and double. They also cover date patterns and tid timestamps, JSON truthiness, conversion to
 * ContentValues, and decryption with the class's own key.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.util.Base64;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void fieldTypesGroupsDdlAndDefaults() {
        // Text and email share a group, text and integer do not, and undefined matches nothing,
        // not even itself.
        assertTrue(SynconeCampo.isGruppoTipoCompatibile(SynconeCampo.TIPO_TESTO, SynconeCampo.TIPO_EMAIL));
        assertFalse(SynconeCampo.isGruppoTipoCompatibile(SynconeCampo.TIPO_TESTO, SynconeCampo.TIPO_INTEGER));
        assertFalse(SynconeCampo.isGruppoTipoCompatibile(SynconeCampo.TIPO_UNDEFINED, SynconeCampo.TIPO_UNDEFINED));

        // Each type maps to a NOT NULL column with a default, so a row inserted without the field
        // still gets a value.
        assertEquals("TEXT NOT NULL DEFAULT ''", SynconeCampo.getDatabaseDDL(SynconeCampo.TIPO_COLORE));
        assertEquals("REAL NOT NULL DEFAULT 0.0", SynconeCampo.getDatabaseDDL(SynconeCampo.TIPO_VALUTA));
        assertEquals("INTEGER NOT NULL DEFAULT 0", SynconeCampo.getDatabaseDDL(SynconeCampo.TIPO_DATA_CALENDARIO));

        assertEquals(0L, SynconeCampo.defaultValueForTipoCampo(SynconeCampo.TIPO_DATA_CALENDARIO));
        // 0xFFFFFFFF is the int -1, so the colour default is the string "-1".
        assertEquals(String.valueOf(0xFFFFFFFF), SynconeCampo.defaultValueForTipoCampo(SynconeCampo.TIPO_COLORE));
        // Defaults keep their Java types, Long, Double or String, since assertEquals compares them
        // with equals.
        assertEquals(0.0d, SynconeCampo.defaultValueForTipoCampo(SynconeCampo.TIPO_PERCENTUALE));
        assertEquals(0L, SynconeCampo.defaultValueForTipoCampo(SynconeCampo.TIPO_CHECK));
        assertEquals("", SynconeCampo.defaultValueForTipoCampo(SynconeCampo.TIPO_NOTA));
    }

    @Test
    public void objectsToNumbers() {
        // Text with a decimal comma still yields its integer part, 12. Doubles are truncated, true
        // becomes 1, and unparsable text or null gives 0.
        assertEquals(12L, SynconeCampo.objToLong("12,75"));
        assertEquals(3L, SynconeCampo.objToLong(3.9));
        assertEquals(1L, SynconeCampo.objToLong(true));
        assertEquals(0L, SynconeCampo.objToLong("x"));
        assertEquals(0L, SynconeCampo.objToLong(null));

        assertEquals(1.5, SynconeCampo.objToDouble("1.5"), 0);
        // NaN, as a double or as the string "NaN", becomes 0.0. Infinity passes through, and an
        // object of another type gives 0.0.
        assertEquals(0.0, SynconeCampo.objToDouble(Double.NaN), 0);
        assertEquals(0.0, SynconeCampo.objToDouble("NaN"), 0);
        assertEquals(Double.POSITIVE_INFINITY, SynconeCampo.objToDouble(Double.POSITIVE_INFINITY), 0);
        assertEquals(0.0, SynconeCampo.objToDouble(new Object()), 0);
    }

    @Test
    public void dateFormatsAndTids() throws Exception {
        // The default locale and time zone are fixed so the patterns and local tids come out the
        // same on every machine.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        assertEquals("M/d/yyyy", ((SimpleDateFormat) SynconeCampoView.dateAndTimeFormat(true, false)).toPattern());
        assertEquals("HH:mm", ((SimpleDateFormat) SynconeCampoView.dateAndTimeFormat(false, true)).toPattern());
        assertEquals("M/d/yyyy HH:mm", ((SimpleDateFormat) SynconeCampoView.dateAndTimeFormat(true, true)).toPattern());
        // With neither flag set the full date-and-time pattern is still returned.
        assertEquals("M/d/yyyy HH:mm", ((SimpleDateFormat) SynconeCampoView.dateAndTimeFormat(false, false)).toPattern());

        // A tid packs year, month, day, hour, minute and second as decimal digits of one long.
        // Read as UTC, this one maps to the asserted epoch milliseconds.
        Date date = SynconeUtils.getDateFromTidUTC(20240131235959L);
        assertEquals(1706745599000L, date.getTime());
        assertEquals(20240131235959L, SynconeUtils.getTidFromDateUTC(date));
        // The local tid is one hour ahead in Rome in winter, which here rolls the digits over into
        // the next day and month.
        assertEquals(20240201005959L, SynconeUtils.getTidFromDate(date));
        assertEquals(date, SynconeUtils.getDateFromTid(20240201005959L));
        // A negative tid gives the epoch instead of failing.
        assertEquals(new Date(0), SynconeUtils.getDateFromTid(-1));
        long now = SynconeUtils.getTidNow();
        // getTidNow is a UTC tid, since reading it back as UTC lands within five seconds of the
        // system clock.
        assertTrue(Math.abs(SynconeUtils.getDateFromTidUTC(now).getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void jsonTruthAndContentValues() throws Exception {
        JSONObject json = new JSONObject("{\"t\":true,\"one\":1,\"half\":0.5,\"zero\":0,\"no\":null,\"s\":\"x\",\"n\":7}");
        // true and any nonzero number, even 0.5, are truthy and zero is not. The default applies
        // only to a null or missing key.
        assertTrue(SynconeJSONUtils.optTruthy(json, "t"));
        assertTrue(SynconeJSONUtils.optTruthy(json, "one"));
        assertTrue(SynconeJSONUtils.optTruthy(json, "half"));
        assertFalse(SynconeJSONUtils.optTruthy(json, "zero"));
        assertTrue(SynconeJSONUtils.optTruthy(json, "no", true));
        assertFalse(SynconeJSONUtils.optTruthy(json, "zero", true));
        assertTrue(SynconeJSONUtils.optTruthy(json, "missing", true));

        // With a key set and the flag true, keys are wrapped in backticks and missing keys are
        // skipped, so 3 of the 4 are copied. true is stored as 1 and null as an empty string.
        ContentValues cv = SynconeJSONUtils.toContentValues(json, new HashSet<>(Arrays.asList("t", "no", "s", "missing")), true);
        assertEquals(3, cv.size());
        assertEquals(1L, (long) cv.getAsLong("`t`"));
        assertEquals("x", cv.getAsString("`s`"));
        assertEquals("", cv.getAsString("`no`"));
        // The array form keeps plain key names, a null array copies all 7 keys, and an empty array
        // copies none.
        assertEquals(0.5, SynconeJSONUtils.toContentValues(json, new String[]{"half"}).getAsDouble("half"), 0);
        assertEquals(7, SynconeJSONUtils.toContentValues(json, (String[]) null).size());
        assertEquals(0, SynconeJSONUtils.toContentValues(json, new String[0]).size());
    }

    @Test
    public void decryptReadsWhatItsOwnKeyEncrypted() throws Exception {
        // Reads the private key by reflection and encrypts with it in DESede ECB mode, so decrypt
        // is checked against that same scheme.
        Field keyField = Syncone.class.getDeclaredField("ENCRYPTION_KEY");
        keyField.setAccessible(true);
        byte[] key = ((String) keyField.get(null)).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/ISO10126Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        String encrypted = Base64.encodeToString(cipher.doFinal("secret value".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

        assertEquals("secret value", Syncone.decrypt(encrypted));
        // Blank input and Base64 that is not ciphertext both decrypt to an empty string rather
        // than throwing.
        assertEquals("", Syncone.decrypt(" "));
        assertEquals("", Syncone.decrypt("bm90IGVuY3J5cHRlZA=="));
    }
}
