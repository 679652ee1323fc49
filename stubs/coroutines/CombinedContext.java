/*
 * Stand-in for a library's context of several elements; EMPTY is the empty context. A later
 * element hides an earlier one under the same key.
 */
package coroutines;

public final class CombinedContext implements CoroutineContext {
    public static final CombinedContext EMPTY = new CombinedContext(new CoroutineContext[0]);
    public final CoroutineContext[] elements;

    public CombinedContext(CoroutineContext[] elements) {
        this.elements = elements;
    }

    @Override
    public Object get(Object key) {
        for (int index = elements.length - 1; index >= 0; index--) {
            Object found = elements[index].get(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public Object fold(Object initial, PlusOperation operation) {
        Object folded = initial;
        for (CoroutineContext element : elements) {
            folded = element.fold(folded, operation);
        }
        return folded;
    }
}
