/*
 * Shows caller information for incoming and missed calls, either through a window overlay or
 * through notifications on the caller-ID channel. Each start request carries an action and a phone
 * number. The lookup itself runs as a CallerIdLookupTask on one background thread, and the task is
 * handed this service, whose public fields and methods make up the shared state. Only one overlay
 * view is tracked at a time. The service stops itself when told to hide or when a missed call
 * arrives with no number.
 */
package com.mivolix.callingcrm.flutter_companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;


import app.calls.CallerIdLookupTask;
import app.calls.NotificationChannels;

import notification.ExpandedTextStyle;
import notification.NotificationBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CallerIdOverlayService extends Service {

    public WindowManager windowManager;
    public LinearLayout overlayView;
    /**
     * One worker thread runs lookups one at a time, in the order they were requested, off the main
     * thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannels.prepareChannelCreation();
            NotificationChannel channel = NotificationChannels.createCallerIdChannel();
            NotificationChannels.describeCallerIdChannel(channel);
            if (nm != null)
                nm.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // START_NOT_STICKY means the system does not recreate the service after killing the
        // process.
        if (action == null)
            return START_NOT_STICKY;

        switch (action) {
            case "ACTION_SHOW_INCOMING":
                String incomingPhone = intent.getStringExtra("EXTRA_PHONE");
                // A missing or empty number is ignored without stopping the service, unlike the
                // missed-call case below.
                if (incomingPhone != null && !incomingPhone.isEmpty()) {
                    executor.execute(new CallerIdLookupTask(this, incomingPhone, false));
                }
                break;

            case "ACTION_SHOW_MISSED":
                String missedPhone = intent.getStringExtra("EXTRA_PHONE");
                if (missedPhone == null)
                    missedPhone = "";
                // Any current overlay is removed before the missed-call lookup starts. With no
                // number there is nothing to show, so the service stops.
                removeOverlay();
                if (!missedPhone.isEmpty()) {
                    executor.execute(new CallerIdLookupTask(this, missedPhone, true));
                } else {
                    stopSelf();
                }
                break;

            case "ACTION_HIDE_OVERLAY":
                removeOverlay();
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    public void removeOverlay() {
        // Returns at once when nothing is attached, so repeated calls do nothing. Exceptions from
        // removeViewImmediate, such as for a view that is no longer attached, are swallowed, and
        // the field is cleared either way.
        if (overlayView == null)
            return;
        try {
            if (windowManager != null)
                windowManager.removeViewImmediate(overlayView);
        } catch (Exception ignored) {
        }
        overlayView = null;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        // shutdownNow interrupts a running lookup and discards any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    public void showNotification(int notificationId, String title, String body, boolean isOngoing) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // notificationId is also the PendingIntent's request code. Each distinct value gets its own
        // PendingIntent and notification, and posting the same value again replaces the earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(this, "mivolix_caller_id_channel");
        builder.notification.icon = android.R.drawable.sym_call_incoming;
        builder.contentTitle = NotificationBuilder.formatText(title);
        builder.contentText = NotificationBuilder.formatText(body);
        ExpandedTextStyle style = new ExpandedTextStyle();
        style.bigText = NotificationBuilder.formatText(body);
        builder.setStyle(style);
        builder.priority = Notification.PRIORITY_HIGH;
        // The two flags are always opposites: an ongoing notification stays after a tap and cannot
        // be swiped, while a non-ongoing one is dismissed when tapped.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, !isOngoing);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, isOngoing);
        builder.contentIntent = pendingIntent;
        Notification notification = builder.build();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null)
            nm.notify(notificationId, notification);
    }
}
