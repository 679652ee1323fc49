/* Stand-in for a library's window-insets builder for a later API level. */
package o;

public class e_2 extends d_2 {
}
