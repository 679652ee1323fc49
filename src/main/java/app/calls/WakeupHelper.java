/* Lets an activity show over the lock screen and turn the screen on (API 27 and later). */
package app.calls;

import android.app.Activity;

public final class WakeupHelper {

    public static void setShowWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void setTurnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
