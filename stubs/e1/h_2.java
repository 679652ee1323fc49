/*
 * Stand-in for a library's coroutine context: a(key) finds the element under a key, b(initial,
 * operation) folds the elements onto initial.
 */
package e1;

public interface h_2 {
    Object a(Object key);

    Object b(Object initial, b_2 operation);
}
