/* Stand-in for a library's failed result; c is the failure. */
package c1;

public final class d_2 {
    public final Throwable c;

    public d_2(Throwable failure) {
        c = failure;
    }
}
