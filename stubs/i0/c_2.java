/* Stand-in for a library's operation result: c gives a keyed value, m a single value. */
package i0;

public interface c_2 {
    void c(String key, Object value);

    void m(Object obj);
}
