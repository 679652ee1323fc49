/*
 * A read-only Collection over an array, for copying the array into another collection. kind 0,
 * the only one used, is the plain view.
 */
package collections;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public final class ArrayWrapper extends AbstractCollection {
    public final int kind;
    public final Object[] items;

    public ArrayWrapper(int kind, Object[] items) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public Iterator iterator() {
        return Arrays.asList(items).iterator();
    }

    @Override
    public int size() {
        return items.length;
    }
}
