/* Stand-in for a library's window-metrics flag; b is its value. */
package z;

public final class m_2 {
    public static final int b = 0;
}
