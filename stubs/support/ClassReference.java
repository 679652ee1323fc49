/* Stand-in for a library's class reference; getJavaClass() gives the Java class. */
package support;

public interface ClassReference {
    Class getJavaClass();
}
