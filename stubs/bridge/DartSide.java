/*
 * Stand-in for the Dart side of the Flutter app: it sends method calls to the native handler,
 * keeps each call's reply, and records every call that native code sends to Dart.
 */
package bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import f0.a_2;
import u0.j;

public final class DartSide {
    /** Each call native code sent to Dart, as "method arguments". */
    public final List<String> received = new ArrayList<>();
    BiConsumer<a_2, j> handler;

    public Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        if (handler == null) {
            reply.b();
        } else {
            // As on the Flutter channel, an exception thrown by the handler becomes an error reply.
            try {
                handler.accept(new a_2(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.a("error", e.getMessage(), null);
            }
        }
        return reply;
    }

    void receive(String method, Object arguments, j callback) {
        received.add(method + " " + arguments);
        if (callback != null) {
            callback.b();
        }
    }

    /** The reply to one Dart call; "pending" until native code answers. */
    public static final class Reply implements j {
        public String text = "pending";
        public Object value;
        public String code;

        @Override
        public void d(Object result) {
            value = result;
            text = "success " + result;
        }

        @Override
        public void a(String errorCode, String message, Object details) {
            code = errorCode;
            text = "error " + errorCode + " " + message;
        }

        @Override
        public void b() {
            text = "not implemented";
        }
    }
}
