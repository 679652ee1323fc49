/* Stand-in for a library's dispatched continuation: a continuation bound to its dispatcher. */
package coroutines;

public final class DispatchedContinuation implements Continuation {
    public final CoroutineDispatcher dispatcher;
    public final ContinuationImpl continuation;

    public DispatchedContinuation(CoroutineDispatcher dispatcher, ContinuationImpl continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }
}
