/* Stand-in for a library's continuation: d is its context, e caches its intercepted form. */
package g1;

import e1.d_2;
import e1.h_2;

public class b_2 implements d_2 {
    public final h_2 d;
    public d_2 e;

    public b_2(h_2 context) {
        d = context;
    }
}
