/* Stand-in for a library's failed result; exception is the failure. */
package support;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
