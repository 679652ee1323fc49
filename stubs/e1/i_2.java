/*
 * Stand-in for a library's context of several elements; c is the empty context. A later element
 * hides an earlier one under the same key.
 */
package e1;

public final class i_2 implements h_2 {
    public static final i_2 c = new i_2(new h_2[0]);
    public final h_2[] elements;

    public i_2(h_2[] elements) {
        this.elements = elements;
    }

    @Override
    public Object a(Object key) {
        for (int index = elements.length - 1; index >= 0; index--) {
            Object found = elements[index].a(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public Object b(Object initial, b_2 operation) {
        Object folded = initial;
        for (h_2 element : elements) {
            folded = element.b(folded, operation);
        }
        return folded;
    }
}
