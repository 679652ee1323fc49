/*
 * String checks and slices shared by the call helpers, the recording search and the caller-ID
 * lookup.
 */
package text;

public final class StringUtils {

    /** True for an empty string or one made only of whitespace. */
    public static boolean isBlank(CharSequence text) {
        for (int index = 0; index < text.length(); index++) {
            if (!Character.isWhitespace(text.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** The text after the last '.', or "" when the name has none; "a.tar.m4a" gives "m4a". */
    public static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }

    /** The last count characters, or the whole text when it is shorter. */
    public static String takeLast(String text, int count) {
        return text.substring(Math.max(0, text.length() - count));
    }
}
