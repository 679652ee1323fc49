/*
 * Stand-in for the reply to a Flutter method call (not served): d answers with a value, a with an
 * error, b says the method is not implemented.
 */
package u0;

public interface j {
    void d(Object result);

    void a(String errorCode, String message, Object details);

    void b();
}
