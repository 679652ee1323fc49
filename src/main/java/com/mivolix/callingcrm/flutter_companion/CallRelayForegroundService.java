/*
 * Keeps the app in the foreground with an ongoing notification that switches between a
 * low-priority standby state and an active-call state. Channels are registered in onCreate, and
 * then each started intent's action decides which notification goes through startForeground: id
 * 8840 for standby and 8841 for a call. The call notification has a hang-up action that sends
 * another action back into this same service. That action tries several ways to end the call,
 * tells the Flutter side through MainActivity.channel, and returns to standby. ACTION_STOP_ALL is
 * the only action that removes the notification and stops the service.
 */
package com.mivolix.callingcrm.flutter_companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import io.flutter.plugin.common.MethodChannel;

import app.calls.NotificationChannels;

import app.telephony.CompanionHelper;

import notification.NotificationAction;
import notification.NotificationBuilder;

import telecom.TelecomHelper;

/**
 * Foreground service that shows the standby and active-call notifications.
 */
public final class CallRelayForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started with intents and never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only on API 26 and later. Each channel is fully configured
        // before createNotificationChannel, because sound and vibration settings cannot be changed
        // by the app once the channel exists. Creating an existing id again on a later onCreate
        // does not add a duplicate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannels.prepareChannelCreation();
            NotificationChannel activeChannel = NotificationChannels.createActiveCallChannel();
            NotificationChannels.describeActiveCallChannel(activeChannel);
            NotificationChannels.disableVibration(activeChannel);
            NotificationChannels.silenceChannel(activeChannel);
            if (nm != null)
                nm.createNotificationChannel(activeChannel);

            NotificationChannels.prepareChannelCreation();
            NotificationChannel standbyChannel = NotificationChannels.createStandbyChannel();
            NotificationChannels.describeStandbyChannel(standbyChannel);
            NotificationChannels.disableVibration(standbyChannel);
            NotificationChannels.silenceChannel(standbyChannel);
            NotificationChannels.hideBadge(standbyChannel);
            if (nm != null)
                nm.createNotificationChannel(standbyChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service after killing it.
        // That case, an intent without an action, and any unknown action all do nothing and keep
        // the service sticky.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_STICKY;

        switch (action) {
            case "ACTION_START_STANDBY":
                startForeground(8840, buildNotification());
                break;

            case "ACTION_START_CALL_FOREGROUND":
                // Missing extras get display defaults. With neither EXTRA_NAME nor EXTRA_PHONE,
                // the title reads "📞 Active CRM Call: CRM Contact" and the text reads "Dialing /
                // In Call: Active Call".
                String phone = intent.getStringExtra("EXTRA_PHONE");
                String name = intent.getStringExtra("EXTRA_NAME");
                if (phone == null)
                    phone = "Active Call";
                if (name == null)
                    name = "CRM Contact";

                Intent openApp = new Intent(this, MainActivity.class);
                openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later, and
                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with this intent's data.
                // Request code 0 and the same intent as in buildNotification make both
                // notifications share one open-app PendingIntent.
                PendingIntent openPending = PendingIntent.getActivity(
                        this, 0, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                Intent hangupIntent = new Intent(this, CallRelayForegroundService.class);
                hangupIntent.setAction("ACTION_USER_HANGUP_FROM_NOTIFICATION");
                // Tapping this action delivers ACTION_USER_HANGUP_FROM_NOTIFICATION back to
                // onStartCommand of this service.
                PendingIntent hangupPending = PendingIntent.getService(
                        this, 1, hangupIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // The channel id passed to the builder has to be one registered in onCreate, or
                // the notification cannot be shown on API 26 and later.
                NotificationBuilder callBuilder = new NotificationBuilder(this, "mivolix_active_call_channel");
                callBuilder.contentTitle = NotificationBuilder.formatText("📞 Active CRM Call: " + name);
                callBuilder.contentText = NotificationBuilder.formatText("Dialing / In Call: " + phone);
                callBuilder.notification.icon = android.R.drawable.stat_sys_phone_call;
                callBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                callBuilder.contentIntent = openPending;
                callBuilder.priority = Notification.PRIORITY_MAX;
                callBuilder.category = Notification.CATEGORY_CALL;
                callBuilder.actions.add(new NotificationAction(hangupPending));
                Notification callNotif = callBuilder.build();

                // Using an id different from standby makes the call a separate notification, which
                // becomes the foreground one while the call lasts.
                startForeground(8841, callNotif);
                break;

            case "ACTION_STOP_CALL_FOREGROUND":
                startForeground(8840, buildNotification());
                break;

            case "ACTION_USER_HANGUP_FROM_NOTIFICATION": {
                Context appContext = getApplicationContext();
                // CompanionHelper is tried first. The attempts below each have their own try
                // block, so an exception in one does not skip the rest, the Flutter callback, or
                // the return to standby.
                CompanionHelper.disconnectActiveCall();
                // Also try ending the call through TelecomManager and a simulated end-call key press
                try {
                    // The instanceof test also works as the null check, so TelecomHelper.endCall
                    // only ever gets a real TelecomManager.
                    Object telecomService = appContext.getSystemService(Context.TELECOM_SERVICE);
                    TelecomManager telecomManager = telecomService instanceof TelecomManager
                            ? (TelecomManager) telecomService
                            : null;
                    if (telecomManager != null)
                        TelecomHelper.endCall(telecomManager);
                } catch (Exception ignored) {
                }
                try {
                    Object audioService = appContext.getSystemService(Context.AUDIO_SERVICE);
                    AudioManager audioManager = audioService instanceof AudioManager
                            ? (AudioManager) audioService
                            : null;
                    // The end-call key is sent as a down/up pair, like a full key press.
                    KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL);
                    KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENDCALL);
                    if (audioManager != null)
                        audioManager.dispatchMediaKeyEvent(keyDown);
                    if (audioManager != null)
                        audioManager.dispatchMediaKeyEvent(keyUp);
                } catch (Exception ignored) {
                }
                // MainActivity.channel is null when no Flutter bridge is attached. In that case
                // the Dart side is not told, but the notification still returns to standby.
                MethodChannel channel = MainActivity.channel;
                if (channel != null)
                    channel.invokeMethod("onNotificationHangup", null, null);
                startForeground(8840, buildNotification());
                break;
            }

            case "ACTION_STOP_ALL":
                stopForeground(true);
                stopSelf();
                break;
        }
        return START_STICKY;
    }

    /**
     * Builds the standby notification shared by ACTION_START_STANDBY, ACTION_STOP_CALL_FOREGROUND
     * and the hang-up path. Low priority and the service category keep it unobtrusive, and
     * FLAG_ONGOING_EVENT stops it from being swiped away.
     */
    public Notification buildNotification() {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(
                this, 0, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(this, "mivolix_standby_channel");
        builder.contentTitle = NotificationBuilder.formatText("🟢 MIVOLIX Phone Link • Standby Mode");
        builder.contentText = NotificationBuilder
                .formatText("Connected & ready for PC/Web calls • Auto-sleep enabled");
        builder.notification.icon = android.R.drawable.stat_sys_phone_call;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.contentIntent = openPending;
        builder.priority = Notification.PRIORITY_LOW;
        builder.category = Notification.CATEGORY_SERVICE;
        return builder.build();
    }
}
