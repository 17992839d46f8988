/*
 * Null-tolerant string helpers for emptiness checks, joining with a delimiter, and stripping a
 * leading byte order mark.
 */
package brarerix.dextuploadnj;

// this class provides methods of manipulate string data.
public final class StringUtil {
    private static final String UTF8_BOM = "\uFEFF";

    public static boolean isNullOrEmtpy(String source) {
        return (null == source || source.isEmpty());
    }

    public static boolean isNullOrWhiteSpace(String source) {
        return (null == source || source.trim().isEmpty());
    }

    public static String join(String[] source, String delimeter) {
        if (source == null) return null;

        // A one-element array is returned as its element, which may be null; an empty array yields
        // an empty string.
        if (source.length == 1) return source[0];

        boolean first = true;
        StringBuilder builder = new StringBuilder();

        for (String next : source) {
            if (!first) builder.append(delimeter);
            else first = false;
            builder.append(next);
        }

        return builder.toString();
    }

    public static String dicardUtf8Bom(String source) {
        if (null == source) return null;
        // Only the first mark is removed, so a string that starts with two marks keeps one.
        if (source.startsWith(UTF8_BOM))
            return (1 < source.length() ? source.substring(1) : "");

        return source;
    }
}
