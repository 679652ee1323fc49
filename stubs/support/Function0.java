/* Stand-in for a library's no-argument function. */
package support;

public interface Function0 {
    Object invoke();
}
