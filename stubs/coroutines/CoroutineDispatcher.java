/* Stand-in for a library's dispatcher: a context element stored under the interceptor key. */
package coroutines;

public class CoroutineDispatcher extends ContextElement {
    public CoroutineDispatcher() {
        super(ContinuationInterceptor.KEY);
    }
}
