package be.belvino.util;

import java.util.Locale;

/**
 * Static helpers on strings and on the "fr-BE" form of locales.
 */
public class StringHelper {
    // do not instanciate me
    private StringHelper() { }

    /**
     * Null for a null or blank string, otherwise the string as it is.
     */
    public static String getStringOrNull(String s) {
        return s == null || s.trim().length() == 0 ? null : s;
    }

    /**
     * The trimmed string, or null when nothing is left.
     */
    public static String getStringTrimOrNull(String s) {
        return s == null || s.trim().length() == 0 ? null : s.trim();
    }

    public static String getStringNotNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * def for a null or unparsable string.
     */
    public static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * "fr-BE" gives the locale fr_BE; callers turn "_" into "-" first.
     */
    public static Locale parseLocale(String s) {
        String[] parts = s.split("-", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    /**
     * Inverse of parseLocale: fr_BE gives "fr-BE"; null gives null.
     */
    public static String localeToString(Locale l) {
        if (l == null) return null;
        StringBuilder sb = new StringBuilder(l.getLanguage());
        if (l.getCountry().length() > 0 || l.getVariant().length() > 0) sb.append('-').append(l.getCountry());
        if (l.getVariant().length() > 0) sb.append('-').append(l.getVariant());
        return sb.toString();
    }
}
