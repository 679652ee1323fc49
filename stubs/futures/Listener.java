/* Stand-in for a library's future listener, named only in abstract signatures. */
package futures;

public class Listener {
}
