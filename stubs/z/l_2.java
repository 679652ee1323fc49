/* Stand-in for a library's window-metrics calculator; a is the shared instance. */
package z;

public final class l_2 {
    public static final l_2 a = new l_2();
}
