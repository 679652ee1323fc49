/* Stand-in for a library's argument check: d rejects the values it is given. */
package b1;

public final class b_2 {
    public static void d(String first, int firstValue, String second, int secondValue) {
        throw new IllegalArgumentException(first + firstValue + second + secondValue);
    }
}
