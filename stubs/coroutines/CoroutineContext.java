/*
 * Stand-in for a library's coroutine context: get(key) finds the element under a key,
 * fold(initial, operation) folds the elements onto initial.
 */
package coroutines;

public interface CoroutineContext {
    Object get(Object key);

    Object fold(Object initial, PlusOperation operation);
}
