/* Joins, sorts and copies lists for the call helpers and the recording search. */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class ListJoiner {

    /** Joins the items, each written by String.valueOf, with separator between them. */
    public static String joinToString(Iterable items, CharSequence separator) {
        StringBuilder joined = new StringBuilder();
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) {
                joined.append(separator);
            }
            joined.append(String.valueOf(item));
        }
        return joined.toString();
    }

    /** A new list of the items in comparator order; the input is left as it was. */
    public static List sortedWith(Collection items, Comparator comparator) {
        List sorted = new ArrayList(items);
        sorted.sort(comparator);
        return sorted;
    }

    public static List toList(Collection items) {
        return new ArrayList(items);
    }
}
