/* Stand-in for a library's cached Throwable.addSuppressed method; METHOD is null when it is absent. */
package support;

import java.lang.reflect.Method;

public final class AddSuppressedMethod {
    public static final Method METHOD = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
