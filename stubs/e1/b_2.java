/*
 * Stand-in for a library's fold operation over context elements. Mode 1, the one used, adds the
 * element after those of the context folded so far.
 */
package e1;

import java.util.Arrays;

public final class b_2 {
    public final int mode;

    public b_2(int mode) {
        this.mode = mode;
    }

    public Object a(Object folded, h_2 element) {
        h_2[] before = folded instanceof i_2 ? ((i_2) folded).elements : new h_2[]{(h_2) folded};
        h_2[] after = Arrays.copyOf(before, before.length + 1);
        after[before.length] = element;
        return new i_2(after);
    }
}
