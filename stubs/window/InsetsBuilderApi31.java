/* Stand-in for a library's window-insets builder for API 31 and later. */
package window;

public class InsetsBuilderApi31 extends InsetsBuilder {
}
