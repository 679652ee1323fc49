/*
 * Stand-in for a library's hash-array set: hashes holds the sorted key hashes, keys the keys
 * beside them and size the number of live entries.
 */
package support;

public final class ArraySet {
    public int[] hashes;
    public Object[] keys;
    public int size;

    public ArraySet(int[] hashes, Object[] keys, int size) {
        this.hashes = hashes;
        this.keys = keys;
        this.size = size;
    }
}
