/* Stand-in for a library's argument check: reject rejects the values it is given. */
package support;

public final class ArgumentCheck {
    public static void reject(String first, int firstValue, String second, int secondValue) {
        throw new IllegalArgumentException(first + firstValue + second + secondValue);
    }
}
