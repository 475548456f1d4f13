/*
 * Defines integer codes for table field types and for the groups they belong to, and maps each
 * type to the values and storage it needs. GRUPPI_TIPI_CAMPO assigns types to groups, and
 * isGruppoTipoCompatibile uses those groups to judge whether a field may change type. isNumber and
 * isRealNumber split types into text, integer and real storage. defaultValueForTipoCampo and
 * getDatabaseDDL follow that same split, so a column's default matches its value type. objToLong
 * and objToDouble turn loosely typed values into numbers, falling back to zero.
 */
package info.done.syncone;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Gestisce i tipi dei campi delle tabelle (e le loro proprietà)
 *
 */
public class SynconeCampo {

    /**
     * Type codes and group codes are separate number spaces that overlap, e.g. GRUPPO_TIPI_TESTO
     * and TIPO_NOTA are both 1, so a group code must never be looked up as a type.
     */
    public final static int TIPO_UNDEFINED = -1;
    public final static int GRUPPO_TIPI_TESTO = 1;
    public final static int TIPO_TESTO = 0;
    public final static int TIPO_NOTA = 1;
    public final static int GRUPPO_TIPI_FILE = 12;
    public final static int TIPO_IMMAGINE = 2;
    public final static int GRUPPO_TIPI_IMMAGINE = 11;
    public final static int TIPO_FILE = 28;
    public final static int TIPO_COLORE = 6;
    public final static int GRUPPO_TIPI_NUMERO = 2;
    public final static int GRUPPO_TIPI_STATODOCUMENTO = 9;
    public final static int TIPO_PERCENTUALE = 3;
    public final static int TIPO_VALUTA = 5;
    public final static int TIPO_REAL = 10;
    public final static int TIPO_INTEGER = 9;
    public final static int TIPO_BIG_INTEGER = 17;
    public final static int TIPO_DATA_CALENDARIO = 18; //Data Calendario o Data/Ora (DATETIME)
    public final static int GRUPPO_TIPI_SEPARATORE = 4;
    public final static int TIPO_CHECK = 4;
    public final static int GRUPPO_TIPI_DATA = 5;
    public final static int GRUPPO_TIPI_POSIZIONEGEOGRAFICA = 6;
    public final static int TIPO_POSIZIONE_GEOGRAFICA = 24;
    public final static int TIPO_ALBERO = 22;
    public final static int GRUPPO_TIPI_ALBERO = 10;
    public final static int TIPO_SOTTOTABELLA = 20;
    public final static int GRUPPO_TIPI_SOTTOTABELLA = 7;
    public final static int TIPO_RIPARTITORE_VALORE = 29;
    public final static int GRUPPO_TIPI_RIPARTITOREVALORE = 8;
    public final static int TIPO_STATO_DOCUMENTO = 21;
    public final static int TIPO_TESTADESCRITTIVA = 11;
    public final static int TIPO_FIRMA = 30;
    public final static int TIPO_EMAIL = 14;
    public final static int GRUPPO_TIPI_ELENCOSTATI = 3;
    public final static int TIPO_TENDINA_CHECK = 31;
    public final static int TIPO_TENDINA = 12;
    public final static int TIPO_ELENCO_UTENTI = 32;

    public final static int TIPO_CONTATORE_GLOBALE = 15;
    public final static int TIPO_LINK = 25;
    public final static int TIPO_TELEFONO = 26;
    public final static int TIPO_TENDINA_INTEGER = 1012;
    public final static int TIPO_ELENCO_STATI = 27;

    /**
     * Lists, for each compound type, the extra columns it needs and their field type. A geographic
     * position, for example, adds two real columns besides its text column.
     */
    public final static Map<
            Integer, // ID del tipo principale (es. sottotabella, albero, stato documento)
            Map<String, Integer> // <COLUMN NAME, TIPO_CAMPO> dei campi aggiuntivi associati
    > CAMPI_COMPOSTI = new HashMap<Integer, Map<String, Integer>>() {{
        put(TIPO_SOTTOTABELLA, new HashMap<String, Integer>() {{ put("gguid_", TIPO_TESTO); }});
        put(TIPO_ALBERO, new HashMap<String, Integer>() {{ put("gguid_", TIPO_TESTO); }});
        put(TIPO_STATO_DOCUMENTO, new HashMap<String, Integer>() {{ put("dat_", TIPO_TESTO);}});
        put(TIPO_RIPARTITORE_VALORE, new HashMap<String, Integer>() {{ put("dat_", TIPO_TESTO); }});
        put(TIPO_POSIZIONE_GEOGRAFICA, new HashMap<String, Integer>() {{ put("dat_", TIPO_TESTO);
            put("lat_", TIPO_REAL);
            put("lng_", TIPO_REAL);
        }});
    }};

    /**
     * Types absent here, such as TIPO_ELENCO_UTENTI and TIPO_UNDEFINED, have no group.
     */
    public static final Map<Integer, Integer> GRUPPI_TIPI_CAMPO = new HashMap<Integer, Integer>() {{
        put(TIPO_TESTO, GRUPPO_TIPI_TESTO);
        put(TIPO_NOTA, GRUPPO_TIPI_TESTO);
        put(TIPO_EMAIL, GRUPPO_TIPI_TESTO);
        put(TIPO_TELEFONO, GRUPPO_TIPI_TESTO);
        put(TIPO_LINK, GRUPPO_TIPI_TESTO);
        put(TIPO_TENDINA, GRUPPO_TIPI_TESTO);
        put(TIPO_TENDINA_CHECK, GRUPPO_TIPI_TESTO);
        put(TIPO_INTEGER, GRUPPO_TIPI_NUMERO);
        put(TIPO_BIG_INTEGER, GRUPPO_TIPI_NUMERO);
        put(TIPO_CHECK, GRUPPO_TIPI_NUMERO);
        put(TIPO_REAL, GRUPPO_TIPI_NUMERO);
        put(TIPO_VALUTA, GRUPPO_TIPI_NUMERO);
        put(TIPO_PERCENTUALE, GRUPPO_TIPI_NUMERO);
        put(TIPO_COLORE, GRUPPO_TIPI_NUMERO);
        put(TIPO_ELENCO_STATI, GRUPPO_TIPI_ELENCOSTATI);
        put(TIPO_TESTADESCRITTIVA, GRUPPO_TIPI_SEPARATORE);
        put(TIPO_DATA_CALENDARIO, GRUPPO_TIPI_DATA);
        put(TIPO_POSIZIONE_GEOGRAFICA, GRUPPO_TIPI_POSIZIONEGEOGRAFICA);
        put(TIPO_SOTTOTABELLA, GRUPPO_TIPI_SOTTOTABELLA);
        put(TIPO_RIPARTITORE_VALORE, GRUPPO_TIPI_RIPARTITOREVALORE);
        put(TIPO_CONTATORE_GLOBALE, GRUPPO_TIPI_TESTO);
        put(TIPO_STATO_DOCUMENTO, GRUPPO_TIPI_STATODOCUMENTO);
        put(TIPO_ALBERO, GRUPPO_TIPI_ALBERO);
        put(TIPO_IMMAGINE, GRUPPO_TIPI_IMMAGINE);
        put(TIPO_FIRMA, GRUPPO_TIPI_IMMAGINE);
        put(TIPO_FILE, GRUPPO_TIPI_FILE);
        put(TIPO_TENDINA_INTEGER, GRUPPO_TIPI_NUMERO);
    }};

    /**
     * Two types are compatible only when both have a group and the groups match. TIPO_INTEGER to
     * TIPO_REAL gives true, TIPO_TESTO to TIPO_INTEGER gives false, and an ungrouped type is
     * incompatible even with itself.
     */
    public static boolean isGruppoTipoCompatibile(int oldType, int newType) {
        Integer oldTypeGroup = GRUPPI_TIPI_CAMPO.get(oldType);
        Integer newTypeGroup = GRUPPI_TIPI_CAMPO.get(newType);
        return oldTypeGroup != null && newTypeGroup != null && oldTypeGroup.equals(newTypeGroup);
    }

    public static Object defaultValueForTipoCampo(int tipoCampo) {
        switch (tipoCampo) {
            case TIPO_DATA_CALENDARIO:
                return 0L;
            case TIPO_COLORE:
                // Colour is stored as text, the decimal form of the packed ARGB int. isNumber
                // excludes TIPO_COLORE, so getDatabaseDDL also makes it a TEXT column.
                return String.valueOf(Color.WHITE);
        }

        // Real types are tested first because they are a subset of isNumber; the order matches
        // getDatabaseDDL.
        if (isRealNumber(tipoCampo)) return 0.0d;
        else if (isNumber(tipoCampo)) return 0L;
        else return "";
    }

    /**
     * TIPO_DATA_CALENDARIO counts as a number here, so dates are stored as INTEGER, consistent
     * with their 0L default.
     */
    protected static String getDatabaseDDL(int type) {
        if (!isNumber(type)) {
            return "TEXT NOT NULL DEFAULT ''";
        }
        if (isRealNumber(type)) {
            return "REAL NOT NULL DEFAULT 0.0";
        }
        return "INTEGER NOT NULL DEFAULT 0";
    }

    /**
     * longValue truncates numbers toward zero, booleans give 1 or 0, and anything unparsable gives
     * 0.
     */
    public static long objToLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? 1 : 0;
        }
        if (obj instanceof String) {
            try {
                // Drops everything from the first dot or comma, e.g. "3,75" becomes "3" and
                // returns 3, and "-12.9" returns -12.
                String trimmedObj = ((String) obj).replaceAll("[.,].+$", "");
                return Long.valueOf(trimmedObj);
            } catch (NumberFormatException e) {/*empty */}
        }
        return 0;
    }

    /**
     * NaN from either source falls through to 0.0, while infinities pass through unchanged.
     * Strings must use a dot as the decimal separator, so "1,5" fails to parse and yields 0.0.
     */
    public static double objToDouble(Object obj) {
        if (obj instanceof Number) {
            double value = ((Number) obj).doubleValue();
            if (!Double.isNaN(value)) {
                return value;
            }
        }
        if (obj instanceof String) {
            try {
                Double doubleObj = Double.valueOf((String) obj);
                if (!Double.isNaN(doubleObj)) {
                    return doubleObj;
                }
            } catch (NumberFormatException e) {/*empty */}
        }
        return 0.0;
    }

    public static boolean isFileOrImage(int type) {
        return type == TIPO_IMMAGINE || type == TIPO_FILE || type == TIPO_FIRMA;
    }

    public static boolean isImage(int type) {
        return type == TIPO_IMMAGINE || type == TIPO_FIRMA;
    }

    public static boolean isNumber(int type) {
        switch (type) {
            case TIPO_PERCENTUALE:
            case TIPO_VALUTA:
            case TIPO_REAL:
            case TIPO_INTEGER:
            case TIPO_DATA_CALENDARIO:
            case TIPO_CHECK:
            case TIPO_BIG_INTEGER:
            case TIPO_TENDINA_INTEGER:
                return true;
            default:
                return false;
        }
    }

    /**
     * These types are a subset of isNumber and use REAL storage with a 0.0 default.
     */
    public static boolean isRealNumber(int type) {
        switch (type) {
            case TIPO_PERCENTUALE:
            case TIPO_VALUTA:
            case TIPO_REAL:
                return true;
            default:
                return false;
        }
    }

    public static boolean isTID(int type) {
        return type == TIPO_DATA_CALENDARIO;
    }

}
