/* Replaces every occurrence of one piece of text with another. */
package text;

public final class TextReplacer {

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }
}
