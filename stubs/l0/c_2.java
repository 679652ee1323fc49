/*
 * Stand-in for the Flutter view's engine link (not served): a_3 takes the window metrics, which
 * it keeps.
 */
package l0;

public final class c_2 {
    public final c_2 a_3 = this;
    public float width;
    public float height;
    public float density;

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }
}
