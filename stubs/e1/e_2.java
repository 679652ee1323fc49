/* Stand-in for a library's interceptor key; c is the key a dispatcher is stored under. */
package e1;

public final class e_2 {
    public static final e_2 c = new e_2();
}
