/* Stand-in for a library's future, named only in abstract signatures. */
package futures;

public class AbstractFuture {
}
