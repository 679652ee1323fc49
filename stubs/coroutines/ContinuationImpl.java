/*
 * Stand-in for a library's continuation: context is its context, intercepted caches its
 * intercepted form.
 */
package coroutines;

public class ContinuationImpl implements Continuation {
    public final CoroutineContext context;
    public Continuation intercepted;

    public ContinuationImpl(CoroutineContext context) {
        this.context = context;
    }
}
