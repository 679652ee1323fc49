/* Stand-in for a library's window-insets builder for API 29 and later. */
package window;

public class InsetsBuilderApi29 extends InsetsBuilder {
}
