/* Stand-in for a library's window-insets builder for API 30 and later. */
package window;

public class InsetsBuilderApi30 extends InsetsBuilder {
}
