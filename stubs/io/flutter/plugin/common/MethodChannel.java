/*
 * Stand-in for the Flutter method channel (not served): Dart's calls come in through the
 * handler, and invokeMethod sends a call out to the Dart side. Result is the reply to one call:
 * success answers with a value, error with an error, notImplemented says the method is not
 * implemented.
 */
package io.flutter.plugin.common;

import java.util.function.BiConsumer;

import bridge.DartSide;

public final class MethodChannel {
    public final DartSide messenger;
    public final String name;

    public MethodChannel(DartSide messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(BiConsumer<MethodCall, Result> handler) {
        messenger.handler = handler;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.receive(method, arguments, callback);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String message, Object details);

        void notImplemented();
    }
}
