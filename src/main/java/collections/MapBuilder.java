/* Builds maps from pairs, keeping the pairs' order. */
package collections;

import core.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {

    /** A later pair with the same key replaces the earlier value in place. */
    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /** The initial capacity at which a hash map or set holds count entries without growing. */
    public static int mapCapacity(int count) {
        return count < 3 ? count + 1 : (int) (count / 0.75f + 1.0f);
    }
}
