/* Stand-in for a library's window-insets builder; build() builds the insets. */
package window;

public class InsetsBuilder {
    public Insets build() {
        return new Insets();
    }
}
