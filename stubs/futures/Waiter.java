/* Stand-in for a library's future waiter, named only in abstract signatures. */
package futures;

public class Waiter {
}
