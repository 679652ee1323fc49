/* Stand-in for a library's record of the running Java version; a is null when it is unknown. */
package i1;

public final class a_2 {
    public static final Integer a = Integer.getInteger("java.specification.version");
}
