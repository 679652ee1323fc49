/* The shared empty list. */
package collections;

import java.util.Collections;
import java.util.List;

public final class EmptyCollections {
    public static final List INSTANCE = Collections.emptyList();
}
