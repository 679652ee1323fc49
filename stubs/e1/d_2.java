/* Stand-in for a library's continuation type. */
package e1;

public interface d_2 {
}
