package unnamed;

/**
 * Text helpers for the channel arguments. Whitespace is whatever Character.isWhitespace accepts.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The text without leading and trailing whitespace, as a view of the same characters.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    public static boolean isBlank(CharSequence text) {
        return trim(text).length() == 0;
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }
}
