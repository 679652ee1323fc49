/*
 * Stand-in for the Flutter view's engine link (not served): its flutterJNI takes the window
 * metrics.
 */
package bridge;

import io.flutter.embedding.engine.FlutterJNI;

public final class FlutterViewLink {
    public final FlutterJNI flutterJNI = new FlutterJNI();
}
