/*
 * Builds the app's notification channels and sets their descriptions and alert behaviour. It also
 * wraps keyguard dismissal and foreground-service start. Channel setters must be applied before
 * the channel is registered with NotificationManager, because the system keeps the first settings
 * it sees for each channel id.
 */
package app.calls;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mivolix.callingcrm.flutter_companion.MainActivity;

public abstract class NotificationChannels {

    public static NotificationChannel createReminderChannel() {
        // Importance 4 is IMPORTANCE_HIGH, which allows heads-up alerts; existing installs keep
        // the old importance unless the channel id changes.
        return new NotificationChannel("mivolix_alarm_reminders_v1", "Callback Reminders & Hot Leads", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void describeReminderChannel(NotificationChannel channel) {
        channel.setDescription("Alerts for scheduled CRM callbacks and newly assigned leads");
    }

    public static NotificationChannel createStandbyChannel() {
        // Importance 2 is IMPORTANCE_LOW; the helpers below can also clear its sound, badge and
        // vibration.
        return new NotificationChannel("mivolix_standby_channel", "ACME Phone Link Standby", NotificationManager.IMPORTANCE_LOW);
    }

    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void describeStandbyChannel(NotificationChannel channel) {
        channel.setDescription("Keeps companion standby background connection active for incoming PC/Web calls");
    }

    public static NotificationChannel createCallerIdChannel() {
        return new NotificationChannel("mivolix_caller_id_channel", "CRM Caller ID & Missed Calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void describeCallerIdChannel(NotificationChannel channel) {
        channel.setDescription("Shows CRM lead lookup details on incoming and missed calls");
    }

    public static NotificationChannel createActiveCallChannel() {
        return new NotificationChannel("mivolix_active_call_channel", "Active CRM Calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void dismissKeyguard(KeyguardManager keyguardManager, MainActivity activity) {
        // A null callback means the outcome of the dismiss request is not reported back.
        keyguardManager.requestDismissKeyguard(activity, null);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The started service must call startForeground soon after starting, as the platform
        // requires for services started this way.
        context.startForegroundService(intent);
    }

    public static void describeActiveCallChannel(NotificationChannel channel) {
        channel.setDescription("Shows live status and End Call button for active cellular calls");
    }

    public static void prepareChannelCreation() {
    }
}
