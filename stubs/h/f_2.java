/* Stand-in for a library's future waiter, named only in abstract signatures. */
package h;

public class f_2 {
}
