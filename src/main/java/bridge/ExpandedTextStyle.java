/*
 * The expanded big-text style of a notification; bigText is shown when it is expanded. kind 1,
 * the only one used, is big text; the flag is kept as given.
 */
package bridge;

public final class ExpandedTextStyle {
    public final int kind;
    public final boolean flag;
    public CharSequence bigText;

    public ExpandedTextStyle(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
