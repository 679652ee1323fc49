/* Stand-in for a library's window-metrics flag; VALUE is its value. */
package window;

public final class MetricsFlag {
    public static final int VALUE = 0;
}
