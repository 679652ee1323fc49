/* Stand-in for a library's dispatcher: a context element stored under the interceptor key. */
package r1;

import e1.e_2;
import e1.f_2;

public class p_2 extends f_2 {
    public p_2() {
        super(e_2.c);
    }
}
