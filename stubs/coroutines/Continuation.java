/* Stand-in for a library's continuation type. */
package coroutines;

public interface Continuation {
}
