/* Stand-in for a library's window insets. */
package o;

public final class t_2 {
}
