/* Stand-in for a library's window-insets builder; b() builds the insets. */
package o;

public class d_2 {
    public t_2 b() {
        return new t_2();
    }
}
