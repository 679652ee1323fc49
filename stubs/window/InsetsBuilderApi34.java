/* Stand-in for a library's window-insets builder for API 34 and later. */
package window;

public class InsetsBuilderApi34 extends InsetsBuilder {
}
