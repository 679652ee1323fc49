/* Stand-in for a library's operation result: c gives a keyed value, m a single value. */
package support;

public interface OperationResult {
    void c(String key, Object value);

    void m(Object obj);
}
