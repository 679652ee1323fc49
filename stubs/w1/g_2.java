/* Stand-in for a library's dispatched continuation: a continuation bound to its dispatcher. */
package w1;

import e1.d_2;
import g1.b_2;
import r1.p_2;

public final class g_2 implements d_2 {
    public final p_2 dispatcher;
    public final b_2 continuation;

    public g_2(p_2 dispatcher, b_2 continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }
}
