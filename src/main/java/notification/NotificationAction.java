/* The End Call button of the call notification, sending its PendingIntent when tapped. */
package notification;

import android.app.PendingIntent;

public final class NotificationAction {
    public final int icon = android.R.drawable.ic_menu_close_clear_cancel;
    public final CharSequence title = "End Call";
    public final PendingIntent intent;

    public NotificationAction(PendingIntent intent) {
        this.intent = intent;
    }
}
