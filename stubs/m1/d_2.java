/* Stand-in for a library's class reference; a() gives the Java class. */
package m1;

public interface d_2 {
    Class a();
}
