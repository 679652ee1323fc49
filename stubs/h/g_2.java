/* Stand-in for a library's future, named only in abstract signatures. */
package h;

public class g_2 {
}
