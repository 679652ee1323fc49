/* Stand-in for a library's no-argument function. */
package l1;

public interface a_2 {
    Object a();
}
