/* Stand-in for a library's interceptor key; KEY is the key a dispatcher is stored under. */
package coroutines;

public final class ContinuationInterceptor {
    public static final ContinuationInterceptor KEY = new ContinuationInterceptor();
}
