/* Joins, sorts and copies lists for the call helpers and the recording search. */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public final class ListJoiner {

    /**
     * Joins the items with separator between them, inside prefix and postfix, each item written
     * by transform. defaultsMask marks the arguments left at their defaults: 2 prefix, 4 postfix,
     * 32 transform; a default, like a null, is no prefix, no postfix and String.valueOf.
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function transform, int defaultsMask) {
        StringBuilder joined = new StringBuilder();
        if (prefix != null && (defaultsMask & 2) == 0) {
            joined.append(prefix);
        }
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) {
                joined.append(separator);
            }
            joined.append(transform != null && (defaultsMask & 32) == 0 ? (CharSequence) transform.apply(item) : String.valueOf(item));
        }
        if (postfix != null && (defaultsMask & 4) == 0) {
            joined.append(postfix);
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
