/*
 * Stand-in for a library's fold operation over context elements. Mode 1, the one used, adds the
 * element after those of the context folded so far.
 */
package coroutines;

import java.util.Arrays;

public final class PlusOperation {
    public final int mode;

    public PlusOperation(int mode) {
        this.mode = mode;
    }

    public Object apply(Object folded, CoroutineContext element) {
        CoroutineContext[] before = folded instanceof CombinedContext ? ((CombinedContext) folded).elements : new CoroutineContext[]{(CoroutineContext) folded};
        CoroutineContext[] after = Arrays.copyOf(before, before.length + 1);
        after[before.length] = element;
        return new CombinedContext(after);
    }
}
