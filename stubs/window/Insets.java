/* Stand-in for a library's window insets. */
package window;

public final class Insets {
}
