/*
 * Stand-in for the Flutter method channel (not served): Dart's calls come in through the
 * handler, and invokeMethod sends a call out to the Dart side.
 */
package bridge;

import java.util.function.BiConsumer;

import f0.a_2;
import u0.j;

public final class ChannelBridge {
    public final DartSide messenger;
    public final String name;

    public ChannelBridge(DartSide messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(BiConsumer<a_2, j> handler) {
        messenger.handler = handler;
    }

    public void invokeMethod(String method, Object arguments, j callback) {
        messenger.receive(method, arguments, callback);
    }
}
