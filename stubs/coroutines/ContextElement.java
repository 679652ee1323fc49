/* Stand-in for a library's context element: a context of one element, found under its key. */
package coroutines;

public class ContextElement implements CoroutineContext {
    public final Object key;

    public ContextElement(Object key) {
        this.key = key;
    }

    @Override
    public Object get(Object key) {
        return this.key.equals(key) ? this : null;
    }

    @Override
    public Object fold(Object initial, PlusOperation operation) {
        return operation.apply(initial, this);
    }
}
