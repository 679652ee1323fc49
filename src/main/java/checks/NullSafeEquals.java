/* Equality that accepts null on either side. */
package checks;

public final class NullSafeEquals {

    public static boolean equalsSafely(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
