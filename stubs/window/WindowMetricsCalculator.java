/* Stand-in for a library's window-metrics calculator; INSTANCE is the shared instance. */
package window;

public final class WindowMetricsCalculator {
    public static final WindowMetricsCalculator INSTANCE = new WindowMetricsCalculator();
}
