/*
 * What the Android system does for the app that Robolectric leaves to its caller: it delivers
 * started services to their components (creating each once, destroying it when it stops itself),
 * runs what the main thread was handed, runs scheduled jobs and fires set alarms. Shared by the
 * start and the tests.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;

import bridge.DartSide;

import calllog.CallLogProvider;

import com.mivolix.callingcrm.flutter_companion.CallLogSyncJobService;
import com.mivolix.callingcrm.flutter_companion.CompanionInCallService;
import com.mivolix.callingcrm.flutter_companion.MainActivity;
import com.mivolix.callingcrm.flutter_companion.PhoneStateReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public MainActivity activity;
    public DartSide dart;
    private int startId;

    /**
     * Starts the app as a fresh process would: static state back to its start values, the call
     * log in place, and MainActivity launched, which sets up the channel to the Dart side.
     */
    public MainActivity startApp() {
        PhoneStateReceiver.wasRinging = false;
        PhoneStateReceiver.wasOffHook = false;
        PhoneStateReceiver.lastCallState = 0;
        CompanionInCallService.activeCall = null;
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.dartSide;
        return activity;
    }

    /** Sends a Dart call, arguments as JSON ("" for none), and settles before handing back its reply. */
    public DartSide.Reply send(String method, String jsonArguments) throws Exception {
        DartSide.Reply reply = dart.send(method, jsonArguments.isEmpty() ? null : toJava(new JSONTokener(jsonArguments).nextValue()));
        settle();
        return reply;
    }

    /** JSON as the Flutter codec hands it over: maps, lists, Integer when the value fits, else Long. */
    public static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < ((JSONArray) json).length(); index++) {
                list.add(toJava(((JSONArray) json).opt(index)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** Grants runtime permissions; SYSTEM_ALERT_WINDOW also allows overlays, as its settings screen does. */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        for (String permission : permissions) {
            if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                ShadowSettings.setCanDrawOverlays(true);
            }
        }
    }

    /** Settles until the condition holds, for at most ten seconds; true when it held. */
    public boolean settleUntil(BooleanSupplier condition) throws Exception {
        for (int round = 0; round < 200; round++) {
            settleOnce();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Gives background work a short while and runs what it handed on. */
    public void settle() throws Exception {
        for (int round = 0; round < 10; round++) {
            settleOnce();
            Thread.sleep(30);
        }
        settleOnce();
    }

    private void settleOnce() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        services.values().removeIf(controller -> shadowOf(controller.get()).isStoppedBySelf() && controller.destroy() != null);
    }

    /** The notification shown under this id, or null. */
    public Notification notification(int id) {
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        return null;
    }

    /** Adds a row to the device's call log. */
    public void addCallLog(String number, int type, int durationSeconds, long date) {
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("type", type);
        row.put("duration", durationSeconds);
        row.put("date", date);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** Runs each scheduled call-log sync job to its end; a one-off job is then dropped. */
    public void runJobs() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            CallLogSyncJobService service = Robolectric.setupService(CallLogSyncJobService.class);
            service.onStartJob(null);
            for (int wait = 0; wait < 200 && !shadowOf(service).getIsJobFinished(); wait++) {
                Thread.sleep(50);
            }
            if (!job.isPeriodic()) {
                scheduler.cancel(job.getId());
            }
        }
    }

    /** Fires every alarm that is set, as if its time had come. */
    public void fireAlarms() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        while (shadowOf(alarms).peekNextScheduledAlarm() != null) {
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
        }
        settle();
    }
}
