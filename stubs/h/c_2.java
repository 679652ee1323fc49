/* Stand-in for a library's future listener, named only in abstract signatures. */
package h;

public class c_2 {
}
