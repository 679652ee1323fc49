/*
 * Stand-in for a Flutter method call (not served): d is the method name, x(key) reads one
 * argument from the call's argument map.
 */
package f0;

import java.util.Map;

public final class a_2 {
    public final String d;
    public final Object arguments;

    public a_2(String method, Object arguments) {
        this.d = method;
        this.arguments = arguments;
    }

    public Object x(String key) {
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }
}
