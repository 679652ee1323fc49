/*
 * Stand-in for the Dart side of the Flutter app: it sends method calls to the native handler,
 * keeps each call's reply, and records every call that native code sends to Dart.
 */
package bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartSide {
    /** Each call native code sent to Dart, as "method arguments". */
    public final List<String> received = new ArrayList<>();
    public BiConsumer<MethodCall, MethodChannel.Result> handler;

    public Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        if (handler == null) {
            reply.notImplemented();
        } else {
            // As on the Flutter channel, an exception thrown by the handler becomes an error reply.
            try {
                handler.accept(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), null);
            }
        }
        return reply;
    }

    public void receive(String method, Object arguments, MethodChannel.Result callback) {
        received.add(method + " " + arguments);
        if (callback != null) {
            callback.notImplemented();
        }
    }

    /** The reply to one Dart call; "pending" until native code answers. */
    public static final class Reply implements MethodChannel.Result {
        public String text = "pending";
        public Object value;
        public String code;

        @Override
        public void success(Object result) {
            value = result;
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String message, Object details) {
            code = errorCode;
            text = "error " + errorCode + " " + message;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }
    }
}
