/*
 * Stand-in for a library's hash-array set: c holds the sorted key hashes, d the keys beside them
 * and e the number of live entries.
 */
package f;

public final class f_2 {
    public int[] c;
    public Object[] d;
    public int e;

    public f_2(int[] hashes, Object[] keys, int size) {
        c = hashes;
        d = keys;
        e = size;
    }
}
