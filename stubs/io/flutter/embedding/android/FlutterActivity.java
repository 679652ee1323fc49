/*
 * Stand-in for the Flutter host's activity (not served). It creates the Dart side and, while
 * the activity is created, hands its messenger to configureFlutterEngine, the hook the app
 * overrides to set up its method channel.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import bridge.DartSide;

public class FlutterActivity extends Activity {
    public final DartSide dartSide = new DartSide();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(dartSide);
    }

    public void configureFlutterEngine(DartSide messenger) {
    }
}
