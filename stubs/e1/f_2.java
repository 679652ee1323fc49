/* Stand-in for a library's context element: a context of one element, found under its key. */
package e1;

public class f_2 implements h_2 {
    public final Object key;

    public f_2(Object key) {
        this.key = key;
    }

    @Override
    public Object a(Object key) {
        return this.key.equals(key) ? this : null;
    }

    @Override
    public Object b(Object initial, b_2 operation) {
        return operation.a(initial, this);
    }
}
