/* Argument checks that fail with a message naming the offending value. */
package checks;

public final class Preconditions {

    public static void throwIllegalArgument(String before, int value, String after) {
        throw new IllegalArgumentException(before + value + after);
    }
}
