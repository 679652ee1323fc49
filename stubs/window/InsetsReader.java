/*
 * Stand-in for a library's insets reader; INSTANCE.currentInsets(activity) gives the activity's
 * insets.
 */
package window;

import android.app.Activity;

public final class InsetsReader {
    public static final InsetsReader INSTANCE = new InsetsReader();

    public Insets currentInsets(Activity activity) {
        return new Insets();
    }
}
