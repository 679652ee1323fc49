/* Stand-in for the Flutter engine's native interface (not served): it keeps the window metrics. */
package io.flutter.embedding.engine;

public final class FlutterJNI {
    public float width;
    public float height;
    public float density;

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }
}
