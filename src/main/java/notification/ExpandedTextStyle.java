/* The expanded big-text style of a notification; bigText is shown when it is expanded. */
package notification;

public final class ExpandedTextStyle {
    public CharSequence bigText;
}
