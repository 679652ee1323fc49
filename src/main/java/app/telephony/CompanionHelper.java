/*
 * Gathers static helpers for call handling on the device. They start and stop the relay and
 * overlay services with intent actions, schedule reminder alarms and call-log sync jobs, and keep
 * configuration, phone state and missed calls in one SharedPreferences file that other components
 * also read. Call state flows out through MainActivity.channel and through the static
 * listeners on CompanionInCallService. Reminder alarms, their cancellation and their notifications
 * all build their codes on 9200, so those helpers must change together. General utilities sit
 * beside them: set and list builders, a hash-array index search, deep equality and hashing that
 * agree with each other, and suppressed-exception and unchecked-rethrow helpers, while the
 * abstract instance side describes one operation by an int code.
 */
package app.telephony;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.telecom.Call;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.mivolix.callingcrm.flutter_companion.CallLogSyncJobService;
import com.mivolix.callingcrm.flutter_companion.CallRelayForegroundService;
import com.mivolix.callingcrm.flutter_companion.CallerIdOverlayService;
import com.mivolix.callingcrm.flutter_companion.CompanionInCallService;
import com.mivolix.callingcrm.flutter_companion.MainActivity;
import com.mivolix.callingcrm.flutter_companion.PhoneStateReceiver;
import com.mivolix.callingcrm.flutter_companion.ReminderAlarmReceiver;

import app.calls.CallStateEmitter;
import app.calls.CallStateListener;
import app.calls.NotificationChannels;

import io.flutter.plugin.common.MethodChannel;
import bridge.FlutterViewLink;

import collections.MapBuilder;

import coroutines.CombinedContext;
import coroutines.ContextElement;
import coroutines.Continuation;
import coroutines.ContinuationImpl;
import coroutines.ContinuationInterceptor;
import coroutines.CoroutineContext;
import coroutines.CoroutineDispatcher;
import coroutines.DispatchedContinuation;
import coroutines.PlusOperation;


import core.Pair;

import futures.AbstractFuture;
import futures.Listener;
import futures.Waiter;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import notification.ExpandedTextStyle;
import notification.NotificationBuilder;

import support.AddSuppressedMethod;
import support.ArgumentCheck;
import support.ArraySet;
import support.ClassReference;
import support.Failure;
import support.Function0;
import support.OperationResult;
import support.PlatformVersion;
import support.SqlQuery;

import text.StringUtils;

import window.Insets;
import window.InsetsBuilder;
import window.InsetsBuilderApi29;
import window.InsetsBuilderApi30;
import window.InsetsBuilderApi31;
import window.InsetsBuilderApi34;
import window.InsetsReader;

/**
 * Abstract base whose instances wrap one operation identified by an int code. Subclasses supply
 * the argument lookup, method name and delegate that toString, isNoResult, toSqlQuery, c and m
 * build on. The static members are independent helpers that need no instance.
 */
public abstract class CompanionHelper implements OperationResult {
    /**
     * Set at construction and never changed; toString gives special formatting only for code 28.
     */
    public final int operation;

    public CompanionHelper(int operation) {
        this.operation = operation;
    }

    /**
     * Sends the hide action to the overlay service as a start command, so the service itself
     * decides how to react. Any exception from startService, such as a refused background start,
     * is dropped.
     */
    public static void hideOverlay(Context context) {
        Intent intent = new Intent(context, CallerIdOverlayService.class);
        intent.setAction("ACTION_HIDE_OVERLAY");
        try {
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    // Binary-searches the hash, then scans the neighbours sharing that hash for an equal key;
    // returns the bitwise complement of the insertion index when the key is absent.
    public static final int indexOf(ArraySet set, Object key, int hash) {
        // Reads size as the number of live entries, hashes as the array searched by position and
        // keys as the keys parallel to hashes. An empty set returns -1, which is ~0, meaning insert
        // at index 0.
        int size = set.size;
        if (size == 0) {
            return -1;
        }
        int index;
        try {
            // An out-of-range index here means the arrays no longer match the size read above, so
            // it is reported as ConcurrentModificationException rather than as a bounds error.
            index = Arrays.binarySearch(set.hashes, 0, size, hash);
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        // A negative search result is already an encoded insertion point and is returned as is.
        // Otherwise the key at the hit is tried first, before scanning neighbours, because several
        // keys can share one hash.
        if (index < 0 || Objects.equals(key, set.keys[index])) {
            return index;
        }
        int end;
        // Scanning forward leaves end just past the last entry with this hash, and that becomes
        // the insertion point if no key matches. For example, hashes [3,5,5,7] with a miss on hash
        // 5 give end 3 and return ~3 = -4.
        for (end = index + 1; end < size && set.hashes[end] == hash; end++) {
            if (Objects.equals(key, set.keys[end])) {
                return end;
            }
        }
        // The backward scan only looks for a match and never moves the insertion point, so new
        // keys go after the existing run of equal hashes.
        for (int before = index - 1; before >= 0 && set.hashes[before] == hash; before--) {
            if (Objects.equals(key, set.keys[before])) {
                return before;
            }
        }
        return ~end;
    }

    /**
     * Returns the value already cached in a ContinuationImpl's intercepted field when there is
     * one. On first use it looks up a CoroutineDispatcher in its context under
     * ContinuationInterceptor.KEY, wraps the continuation in a DispatchedContinuation when one is
     * found or uses the continuation itself otherwise, and caches that result.
     */
    public static Continuation intercepted(Continuation completion) {
        Objects.requireNonNull(completion);
        ContinuationImpl continuation;
        if (completion instanceof ContinuationImpl) {
            continuation = (ContinuationImpl) completion;
        } else {
            continuation = null;
        }
        // A completion that is not a ContinuationImpl skips this block and comes back unchanged.
        if (continuation != null) {
            completion = continuation.intercepted;
            if (completion == null) {
                CoroutineContext context = continuation.context;
                Objects.requireNonNull(context);
                CoroutineDispatcher dispatcher = (CoroutineDispatcher) context.get(ContinuationInterceptor.KEY);
                Continuation interceptedContinuation;
                if (dispatcher != null) {
                    interceptedContinuation = new DispatchedContinuation(dispatcher, continuation);
                } else {
                    interceptedContinuation = continuation;
                }

                // Storing the result in intercepted makes every later call on the same
                // continuation return the identical object instead of building a new wrapper.
                continuation.intercepted = interceptedContinuation;
                return interceptedContinuation;
            }
        }
        return completion;
    }

    /**
     * Wraps one element in an immutable one-item list; null is accepted as the element.
     */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * Sends two events over MainActivity.channel, and each is skipped when the channel is
     * null at that moment. Exceptions are logged and swallowed, so the caller never sees them.
     */
    public static void notifyCallState(boolean isActive, String stateName) {
        try {
            Log.i("MainActivity", "notifyCallState: isActive=" + isActive + ", stateName=" + stateName);
            MethodChannel methodChannel = MainActivity.channel;
            if (methodChannel != null) {
                Map stateMap = MapBuilder.mapOf(new Pair[] {
                        new Pair("isActive", Boolean.valueOf(isActive)),
                        new Pair("state", stateName)
                });
                methodChannel.invokeMethod("onNativeCallStateChanged", stateMap, null);
            }
            // The channel field is read again here, so a channel set or cleared between the two
            // reads affects only one of the events.
            MethodChannel methodChannel2 = MainActivity.channel;
            if (methodChannel2 != null) {
                // The second event carries a numeric state, STATE_ACTIVE when active and
                // STATE_DISCONNECTED otherwise, plus a connect time that is the current wall-clock
                // millis when active and 0 when not. STATE_DISCONNECTED is the same state
                // disconnectActiveCall reports.
                Map map = MapBuilder.mapOf(new Pair[] {
                        new Pair("state", Integer.valueOf(isActive ? Call.STATE_ACTIVE : Call.STATE_DISCONNECTED)),
                        new Pair("isActive", Boolean.valueOf(isActive)),
                        new Pair("connectTimeMillis", Long.valueOf(isActive ? System.currentTimeMillis() : 0L))
                });
                methodChannel2.invokeMethod("onTelecomStateChanged", map, null);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error notifying call state: " + e.getMessage());
        }
    }

    /**
     * Requires a non-null coroutineContext, then defers to combineContexts with element as the
     * left side.
     */
    public static CoroutineContext plus(ContextElement element, CoroutineContext coroutineContext) {
        Objects.requireNonNull(coroutineContext);
        return combineContexts(element, coroutineContext);
    }

    /**
     * When destination is the CombinedContext.EMPTY instance, left is returned unchanged. Any other
     * destination receives left and a PlusOperation(1) through its fold method, and that result is
     * returned.
     */
    public static CoroutineContext combineContexts(CoroutineContext left, CoroutineContext destination) {
        Objects.requireNonNull(destination);
        if (destination == CombinedContext.EMPTY) {
            return left;
        }
        return (CoroutineContext) destination.fold(left, new PlusOperation(1));
    }

    /**
     * Rejects the whole array with IllegalArgumentException if any entry is null or empty, before
     * any other work is done.
     */
    public static void requestPermissions(MainActivity activity, String[] permissions) {
        HashSet indicesToRemove = new HashSet<Integer>();
        for (int index = 0; index < permissions.length; index++) {
            if (TextUtils.isEmpty(permissions[index])) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values");
            }
            // Below API 33 the notification permission is counted separately; on 33 and later it
            // is treated like any other entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[index], "android.permission.POST_NOTIFICATIONS")) {
                indicesToRemove.add(index);
            }
        }
        int removeCount = indicesToRemove.size();
        String[] filteredPermissions = removeCount > 0 ? new String[permissions.length - removeCount] : permissions;
        if (removeCount > 0) {
            // If every entry is the notification permission on an older API, nothing is requested.
            // For example, a one-item array holding it returns here on API 32 but reaches the
            // request on API 33.
            if (removeCount == permissions.length) {
                return;
            }
            int next = 0;
            // Copies the remaining entries into filteredPermissions in their original order.
            for (int index = 0; index < permissions.length; index++) {
                if (!indicesToRemove.contains(index)) {
                    filteredPermissions[next] = permissions[index];
                    next++;
                }
            }
        }
        // Request code 9182 is the value the activity's permission-result callback receives for
        // this request.
        activity.requestPermissions(filteredPermissions, 9182);
    }

    /**
     * Writes the token, the base URL, an optional user name and an optional number whitelist in
     * one batch that apply commits at the end. An exception earlier, including one from a null
     * baseUrl, leaves all stored values unchanged.
     */
    public static void saveNativeConfig(MainActivity activity, String authToken, String baseUrl, String userName, List whitelistSuffixes) {
        Objects.requireNonNull(activity);
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", authToken);
        // Strip trailing '/' characters from the base URL
        char trimChar = '/';
        String trimmedUrl;
        // Walks back from the last character while it is '/', stopping at the first other
        // character. For example, "host/api//" becomes "host/api", and both "///" and an empty
        // string become empty.
        int end = baseUrl.length() - 1;
        if (end >= 0) {
            while (true) {
                int previous = end - 1;
                char charAt = baseUrl.charAt(end);
                boolean matches = false;
                // The inner loop is a membership test against the one-element char array:
                // charIndex ends at 0 on a match and at -1 otherwise.
                char[] chars = {trimChar};
                int charIndex = 0;
                while (true) {
                    if (charIndex >= 1) {
                        charIndex = -1;
                        break;
                    }
                    if (charAt != chars[charIndex]) {
                        charIndex++;
                    } else {
                        break;
                    }
                }
                if (charIndex >= 0) {
                    matches = true;
                }
                if (matches) {
                    if (previous < 0) {
                        trimmedUrl = "";
                        break;
                    }
                    end = previous;
                } else {
                    trimmedUrl = baseUrl.subSequence(0, end + 1).toString();
                    break;
                }
            }
        } else {
            trimmedUrl = "";
        }
        editor.putString("base_url", trimmedUrl);
        // The user name is only written when it is non-null and StringUtils.isBlank returns false for it;
        // otherwise any name stored earlier is kept.
        if (!(userName == null || StringUtils.isBlank(userName))) {
            editor.putString("user_name", userName);
        }
        // A null list leaves the stored whitelist untouched, while an empty list writes "[]".
        if (whitelistSuffixes != null) {
            JSONArray suffixes = new JSONArray();
            HashSet seenSuffixes = new HashSet<String>();
            Iterator it = whitelistSuffixes.iterator();
            while (it.hasNext()) {
                Pattern nonDigits = Pattern.compile("[^0-9]");
                String number = (String) it.next();
                Objects.requireNonNull(number);

                // Every non-digit is removed first; digit strings of ten or more characters are
                // then passed through StringUtils.takeLast with 10.
                String digits = nonDigits.matcher(number).replaceAll("");
                String suffix = digits;
                if (digits.length() >= 10) {
                    suffix = StringUtils.takeLast(digits, 10);
                }
                // Entries with fewer than six characters are dropped, and the set admits only the
                // first occurrence of each suffix. For example, inputs "123-456" and "123456"
                // store "123456" once.
                if (suffix.length() >= 6 && seenSuffixes.add(suffix)) {
                    suffixes.put(suffix);
                }
            }
            editor.putString("whitelist_suffixes_json", suffixes.toString());
        }
        editor.apply();
    }

    /**
     * Does nothing when the alarm service is missing or triggerAtMillis is not in the future, so a
     * past time is skipped rather than fired at once.
     */
    public static void scheduleReminderAlarm(MainActivity activity, int alarmId, long triggerAtMillis, String title, String body) {
        Objects.requireNonNull(activity);
        Object systemService = activity.getSystemService("alarm");
        AlarmManager alarmManager = null;
        if (systemService instanceof AlarmManager) {
            alarmManager = (AlarmManager) systemService;
        }
        if (alarmManager != null && triggerAtMillis > System.currentTimeMillis()) {
            Intent intent = new Intent(activity, ReminderAlarmReceiver.class);
            intent.putExtra("EXTRA_ALARM_ID", alarmId);
            intent.putExtra("EXTRA_TITLE", title);
            intent.putExtra("EXTRA_BODY", body);
            // The request code alarmId + 9200 must match the one cancelReminderAlarm uses, so the
            // same PendingIntent can be found again. For example, alarm 5 uses 9205 in both
            // places.
            PendingIntent broadcast = PendingIntent.getBroadcast(activity, alarmId + 9200, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // From API 31, exact timing depends on canScheduleExactAlarms; when that is
                // refused, an inexact while-idle alarm is set instead of failing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast);
                    } else {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast);
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast);
                }
            } catch (Exception e) {
                // Any failure of the while-idle calls falls back to a plain set. If that also
                // fails, no alarm exists and nothing reports it.
                try {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Job id 4102 differs from the periodic job's 4101, so scheduling one never replaces the
     * other. Scheduling the same id again replaces that pending job.
     */
    public static void scheduleImmediateCallLogSync(Context context, long delayMillis) {
        Objects.requireNonNull(context);
        Object systemService = context.getSystemService("jobscheduler");
        JobScheduler scheduler = null;
        if (systemService instanceof JobScheduler) {
            scheduler = (JobScheduler) systemService;
        }
        if (scheduler == null) {
            return;
        }
        ComponentName componentName = new ComponentName(context, CallLogSyncJobService.class);
        // The job may start after delayMillis and must run within 30 seconds after that. For
        // example, a delay of 5000 gives a deadline of 35000 ms.
        JobInfo jobInfo = new JobInfo.Builder(4102, componentName).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(delayMillis).setOverrideDeadline(delayMillis + 30000).build();
        scheduler.schedule(jobInfo);
        Log.i("CallLogSyncJobService", "Scheduled immediate call log sync job (delay=" + delayMillis + "ms)");
    }

    public static void schedulePeriodicCallLogSync(Context context) {
        Objects.requireNonNull(context);
        Object systemService = context.getSystemService("jobscheduler");
        JobScheduler scheduler = null;
        if (systemService instanceof JobScheduler) {
            scheduler = (JobScheduler) systemService;
        }
        if (scheduler == null) {
            return;
        }
        ComponentName componentName = new ComponentName(context, CallLogSyncJobService.class);
        // 900000 ms is the 15 minutes named in the log line, and setPersisted keeps the job across
        // device reboots.
        JobInfo jobInfo = new JobInfo.Builder(4101, componentName).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(900000L).build();
        scheduler.schedule(jobInfo);
        Log.i("CallLogSyncJobService", "Scheduled periodic 15m call log sync job");
    }

    /**
     * Picks the result by count: zero gives the shared Collections.emptySet() instance and one gives an immutable
     * singleton. More elements give a LinkedHashSet sized through MapBuilder.mapCapacity that keeps first-seen
     * order and drops repeats, so ("a","b","a") becomes [a, b].
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            return Collections.emptySet();
        } else if (length != 1) {
            LinkedHashSet linkedHashSet = new LinkedHashSet(MapBuilder.mapCapacity(elements.length));
            int count = elements.length;
            for (int index = 0; index < count; index++) {
                linkedHashSet.add(elements[index]);
            }
            return linkedHashSet;
        } else {
            return Collections.singleton(elements[0]);
        }
    }

    /**
     * Stores both flags on every call. The last number is written when one is present, removed
     * only when it is absent and both flags are false, and otherwise left as it was. So a ringing
     * or off-hook update without a number keeps the earlier number.
     */
    public static void savePhoneState(Context context, boolean wasRinging, boolean wasOffHook, String phoneNumber) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE).edit().putBoolean("phone_was_ringing", wasRinging).putBoolean("phone_was_offhook", wasOffHook);
        if (phoneNumber == null || StringUtils.isBlank(phoneNumber)) {
            if (!wasRinging && !wasOffHook) {
                editor.remove("last_incoming_number");
            }
        } else {
            editor.putString("last_incoming_number", phoneNumber);
        }
        editor.apply();
    }

    /**
     * Returns silently when the notification service is missing. On API 26 and later, the channel
     * is built and registered through NotificationChannels helpers on every call, before posting.
     */
    public static void showReminderNotification(Context context, int alarmId, String title, String body) {
        Objects.requireNonNull(context);
        Object systemService = context.getSystemService("notification");
        NotificationManager notificationManager = null;
        if (systemService instanceof NotificationManager) {
            notificationManager = (NotificationManager) systemService;
        }
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepareChannelCreation();
            NotificationChannel channel = NotificationChannels.createReminderChannel();
            NotificationChannels.describeReminderChannel(channel);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tap intent opens MainActivity and uses alarmId itself as its request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilder builder = new NotificationBuilder(context, "mivolix_alarm_reminders_v1");
        builder.notification.icon = android.R.drawable.ic_lock_idle_alarm;
        builder.contentTitle = NotificationBuilder.formatText(title);
        builder.contentText = NotificationBuilder.formatText(body);
        ExpandedTextStyle bigTextStyle = new ExpandedTextStyle();
        bigTextStyle.bigText = NotificationBuilder.formatText(body);
        builder.setStyle(bigTextStyle);
        builder.priority = Notification.PRIORITY_HIGH;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = contentIntent;
        Notification notification = builder.build();
        // Notification ids stay near 9200 because alarmId % 500 keeps the offset within -499..499.
        // For example, alarm 1234 posts as 9434, and alarm 734 also posts as 9434, replacing the
        // first if both are shown.
        notificationManager.notify((alarmId % 500) + 9200, notification);
    }

    /**
     * Starts the relay service with the start-call action and the phone and name as extras. It
     * goes through NotificationChannels.startForegroundService from API 26 and through startService before that; the same service
     * also receives the standby and stop actions sent by the neighbouring helpers.
     */
    public static void startCallForeground(MainActivity activity, String phone, String name) {
        Objects.requireNonNull(activity);
        Intent intent = new Intent(activity, CallRelayForegroundService.class);
        intent.setAction("ACTION_START_CALL_FOREGROUND");
        intent.putExtra("EXTRA_PHONE", phone);
        intent.putExtra("EXTRA_NAME", name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.startForegroundService(activity, intent);
        } else {
            activity.startService(intent);
        }
    }

    /**
     * Same routing as startCallForeground, but with the standby action and no extras.
     */
    public static void startStandby(Context context) {
        Objects.requireNonNull(context);
        Intent intent = new Intent(context, CallRelayForegroundService.class);
        intent.setAction("ACTION_START_STANDBY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stop requests go through startService with a stop action, so the service handles them
     * itself. Any exception, such as a refused background start, is ignored, and the request is
     * then lost.
     */
    public static void stopCallForeground(Context context) {
        Objects.requireNonNull(context);
        Intent intent = new Intent(context, CallRelayForegroundService.class);
        intent.setAction("ACTION_STOP_CALL_FOREGROUND");
        try {
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Like stopCallForeground, but sends the stop-all action.
     */
    public static void stopAllCallService(MainActivity activity) {
        Objects.requireNonNull(activity);
        Intent intent = new Intent(activity, CallRelayForegroundService.class);
        intent.setAction("ACTION_STOP_ALL");
        try {
            activity.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Throws the exception field of a Failure result unchanged, checked or not, via rethrow. Any
     * other result, including null, returns normally.
     */
    public static final void unwrapThrowable(Object result) {
        try {
            if (result instanceof Failure) {
                throw ((Failure) result).exception;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds the same Pair that this class passes to MapBuilder.mapOf when it makes maps.
     */
    public static final Pair toPair(final String first, Object second) {
        return new Pair(first, second);
    }

    /**
     * Returns the block's boolean and logs message when it is false. A ClassNotFoundException or
     * NoSuchMethodException from the block is logged with its kind as a prefix and yields false.
     * Any other exception, or a null or non-Boolean result, propagates.
     */
    public static final boolean guardReflection(String message, Function0 block) {
        boolean result = false;
        try {
            // Declares the checked exceptions that the reflective block may throw
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            boolean booleanValue = ((Boolean) block.invoke()).booleanValue();
            result = booleanValue;
            if (!booleanValue) {
                Log.e("ReflectionGuard", message);
            }
            return result;
        } catch (ClassNotFoundException e) {
            Log.e("ReflectionGuard", "ClassNotFound: ".concat(message));
            return result;
        } catch (NoSuchMethodException e) {
            Log.e("ReflectionGuard", "NoSuchMethod: ".concat(message));
            return result;
        }
    }

    /**
     * Both arguments must be non-null, and passing the same throwable twice is skipped because a
     * throwable cannot suppress itself. Any failure, including one from the reflective call, is
     * rethrown unchecked.
     */
    public static void addSuppressedSafely(Throwable exception, Throwable suppressed) {
        try {
            Objects.requireNonNull(exception);
            Objects.requireNonNull(suppressed);

            if (exception == suppressed) {
                return;
            }
            Integer apiVersion = PlatformVersion.API_VERSION;
            // When API_VERSION is null or at least 19, addSuppressed is called directly. Otherwise
            // the stored AddSuppressedMethod.METHOD is invoked reflectively if present; if it is
            // absent, the suppressed throwable is dropped.
            if (apiVersion == null || apiVersion.intValue() >= 19) {

                exception.addSuppressed(suppressed);
                return;
            }
            Method method = AddSuppressedMethod.METHOD;
            if (method != null) {
                method.invoke(exception, suppressed);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Does nothing when no Activity can be found by unwrapping the context; any exception on the
     * way is rethrown unchecked.
     */
    public static void updateDisplayMetrics(Context context, FlutterViewLink listener) {
        try {
            Activity activity = findActivity(context);
            if (activity != null) {
                int sdkInt = Build.VERSION.SDK_INT;
                Rect bounds;
                // From API 30 the size comes from the maximum window metrics; before that it comes
                // from the default display's real size, placed at origin 0,0.
                if (sdkInt >= Build.VERSION_CODES.R) {
                    bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
                    Objects.requireNonNull(bounds);
                } else {
                    Object systemService = activity.getSystemService("window");
                    Objects.requireNonNull(systemService);
                    Display defaultDisplay = ((WindowManager) systemService).getDefaultDisplay();
                    Objects.requireNonNull(defaultDisplay);
                    Point point = new Point();
                    defaultDisplay.getRealSize(point);
                    bounds = new Rect(0, 0, point.x, point.y);
                }
                Insets insets;
                if (sdkInt >= Build.VERSION_CODES.R) {
                    insets = InsetsReader.INSTANCE.currentInsets(activity);
                } else {
                    insets = (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new InsetsBuilderApi34()
                            : sdkInt >= Build.VERSION_CODES.S ? new InsetsBuilderApi31() : sdkInt >= Build.VERSION_CODES.R ? new InsetsBuilderApi30() : sdkInt >= Build.VERSION_CODES.Q ? new InsetsBuilderApi29() : new InsetsBuilder())
                            .build();
                    Objects.requireNonNull(insets);
                }

                int left = bounds.left;
                int top = bounds.top;
                int right = bounds.right;
                int bottom = bounds.bottom;

                // Width and height come from the bounds and are sent as floats, together with the
                // context's density and a leading 0. For example, bounds 0,0,1080,2400 at density
                // 2.75 send 1080.0, 2400.0 and 2.75.
                if (left <= right) {
                    if (top <= bottom) {
                        Objects.requireNonNull(insets);
                        float width = new Rect(left, top, right, bottom).width();
                        float height = new Rect(left, top, right, bottom).height();
                        float density = context.getResources().getDisplayMetrics().density;
                        listener.flutterJNI.updateDisplayMetrics(0, width, height, density);
                        return;
                    }
                    // Inverted bounds go to ArgumentCheck.reject with the offending values, and the
                    // listener is not called.
                    ArgumentCheck.reject("top must be less than or equal to bottom, top: ", top, ", bottom: ", bottom);
                    return;
                }
                ArgumentCheck.reject("Left must be less than or equal to right, left: ", left, ", right: ", right);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rebuilds the PendingIntent with the same receiver and the alarmId + 9200 request code that
     * scheduleReminderAlarm uses. Extras take no part in intent matching, so a bare intent is
     * enough.
     */
    public static void cancelReminderAlarm(MainActivity activity, int alarmId) {
        Objects.requireNonNull(activity);
        Object systemService = activity.getSystemService("alarm");
        AlarmManager alarmManager = null;
        if (systemService instanceof AlarmManager) {
            alarmManager = (AlarmManager) systemService;
        }
        if (alarmManager != null) {
            PendingIntent broadcast = PendingIntent.getBroadcast(activity, alarmId + 9200, new Intent(activity, ReminderAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            // A null result means there is nothing to cancel. Otherwise both the alarm and the
            // PendingIntent itself are cancelled, so a later lookup will not find it.
            if (broadcast != null) {
                alarmManager.cancel(broadcast);
                broadcast.cancel();
            }
        }
    }

    /**
     * Bounds are checked before order, so (12, 11, 10) raises IndexOutOfBoundsException rather
     * than IllegalArgumentException. (2, 5, 10) and the empty range (4, 4, 10) pass, while (6, 3,
     * 10) raises IllegalArgumentException.
     */
    public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex <= toIndex) {
            return;
        }
        throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED, as checkPermission does. Below API 33
     * the notification permission is not a runtime grant, so the answer comes from whether
     * notifications are enabled, read from the NotificationManager.
     */
    public static int checkSelfPermission(ContextWrapper context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return ((NotificationManager) context.getSystemService("notification")).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * Closes the resource and, if close throws, attaches that exception to cause instead of
     * letting it replace cause. cause must be non-null; when close succeeds, cause is untouched.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeException) {
            addSuppressedSafely(cause, closeException);
        }
    }

    /**
     * Compares structurally: primitive arrays element by element, and Object arrays, Lists and
     * Maps recursively. Doubles and floats, boxed or in arrays, are compared so that 0.0 equals
     * -0.0 and NaN equals NaN.
     */
    public static boolean deepEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Arrays of different element types never match. For example, an int[] against a long[]
        // falls through to equals on the array objects and returns false.
        if ((a instanceof byte[]) && (b instanceof byte[])) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if ((a instanceof int[]) && (b instanceof int[])) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if ((a instanceof long[]) && (b instanceof long[])) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if ((a instanceof double[]) && (b instanceof double[])) {
            double[] firstDoubles = (double[]) a;
            double[] secondDoubles = (double[]) b;
            // A length mismatch skips the element loop and reaches the final return false.
            if (firstDoubles.length == secondDoubles.length) {
                int index = 0;
                for (double value : firstDoubles) {
                    if (!equalsDouble(value, secondDoubles[index])) {
                        return false;
                    }
                    index++;
                }
                return true;
            }
        } else if ((a instanceof float[]) && (b instanceof float[])) {
            float[] firstFloats = (float[]) a;
            float[] secondFloats = (float[]) b;
            if (firstFloats.length == secondFloats.length) {
                int index = 0;
                for (float value : firstFloats) {
                    if (!equalsFloat(value, secondFloats[index])) {
                        return false;
                    }
                    index++;
                }
                return true;
            }
        } else if ((a instanceof Object[]) && (b instanceof Object[])) {
            Object[] firstObjects = (Object[]) a;
            Object[] secondObjects = (Object[]) b;
            if (firstObjects.length == secondObjects.length) {
                int index = 0;
                for (Object element : firstObjects) {
                    if (!deepEquals(element, secondObjects[index])) {
                        return false;
                    }
                    index++;
                }
                return true;
            }
        } else {
            if ((a instanceof List) && (b instanceof List)) {
                List list = (List) a;
                // Sizes are compared first, so both iterators run out together.
                if (list.size() == ((List) b).size()) {
                    Iterator firstItems = list.iterator();
                    Iterator secondItems = ((List) b).iterator();
                    while (firstItems.hasNext() && secondItems.hasNext()) {
                        if (!deepEquals(firstItems.next(), secondItems.next())) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
            if ((a instanceof Map) && (b instanceof Map)) {
                Map firstMap = (Map) a;
                if (firstMap.size() == ((Map) b).size()) {
                    Iterator firstEntries = firstMap.entrySet().iterator();

                    // Each entry of a is found by a linear scan of b's entries using deepEquals on
                    // the keys, so array keys that equals would miss still match. The first
                    // matching key decides the result, a missing key fails the comparison, and the
                    // cost grows with the square of the size.
                    while (firstEntries.hasNext()) {
                        Map.Entry entry = (Map.Entry) firstEntries.next();
                        Object key = entry.getKey();
                        Map secondMap = (Map) b;
                        Iterator secondEntries = secondMap.entrySet().iterator();
                        boolean matched = false;
                        while (true) {
                            if (!secondEntries.hasNext()) {
                                break;
                            }
                            Map.Entry secondEntry = (Map.Entry) secondEntries.next();
                            if (deepEquals(key, secondEntry.getKey())) {
                                matched = deepEquals(entry.getValue(), secondEntry.getValue());
                                break;
                            }
                        }
                        if (!matched) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
            if ((a instanceof Double) && (b instanceof Double)) {
                return equalsDouble(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            // A Double never equals a Float here: mixed boxes fall through to equals, which
            // returns false.
            return (a instanceof Float) && (b instanceof Float) ? equalsFloat(((Number) a).floatValue(), ((Number) b).floatValue()) : a.equals(b);
        }
        return false;
    }

    /**
     * Mirrors deepEquals so that equal values hash alike. -0.0 is folded to 0.0 before its bits
     * are taken, and arrays and lists combine element hashes with the multiplier 31.
     */
    public static int deepHashCode(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof byte[]) {
            return Arrays.hashCode((byte[]) obj);
        }
        if (obj instanceof int[]) {
            return Arrays.hashCode((int[]) obj);
        }
        if (obj instanceof long[]) {
            return Arrays.hashCode((long[]) obj);
        }
        if (!(obj instanceof double[])) {
            if (obj instanceof float[]) {
                float[] floats = (float[]) obj;
                int hash = 1;
                for (float value : floats) {
                    // For example, {-0.0f, 1.0f} gives 31 * (31 + 0) + floatToIntBits(1.0f), the
                    // same as {0.0f, 1.0f}.
                    hash = (hash * 31) + Float.floatToIntBits(value == 0.0f ? 0.0f : value);
                }
                return hash;
            }
            if (obj instanceof Object[]) {
                int hash = 1;
                for (Object element : (Object[]) obj) {
                    hash = (hash * 31) + deepHashCode(element);
                }
                return hash;
            }
            if (obj instanceof List) {
                Iterator it = ((List) obj).iterator();
                int hash = 1;
                while (it.hasNext()) {
                    hash = (hash * 31) + deepHashCode(it.next());
                }
                return hash;
            }
            if (obj instanceof Map) {
                int hash = 0;
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                    // Entry hashes are summed, so the result does not depend on iteration order,
                    // just as the map comparison in deepEquals ignores order.
                    hash += deepHashCode(entry.getValue()) ^ (deepHashCode(entry.getKey()) * 31);
                }
                return hash;
            }
            if (obj instanceof Double) {
                double value = ((Number) obj).doubleValue();
                long bits = Double.doubleToLongBits(value == 0.0d ? 0.0d : value);
                return (int) (bits ^ (bits >>> 32));
            }
            if (obj instanceof Float) {
                float value = ((Number) obj).floatValue();
                return Float.floatToIntBits(value == 0.0f ? 0.0f : value);
            }
            return obj.hashCode();
        }
        // Applies the same zero folding as the Double case, per element, with the multiplier 31.
        double[] doubles = (double[]) obj;
        int hash = 1;
        for (double value : doubles) {
            int shifted = hash * 31;
            if (value == 0.0d) {
                value = 0.0d;
            }
            long bits = Double.doubleToLongBits(value);
            hash = shifted + ((int) (bits ^ (bits >>> 32)));
        }
        return hash;
    }

    /**
     * Requires exactly the same Class, and typeHolder.getJavaClass() must not return null. A
     * method returning int does not match Integer, and a subclass does not match its parent.
     */
    public static boolean returnTypeMatches(Method method, ClassReference typeHolder) {
        Class expectedType = typeHolder.getJavaClass();
        Objects.requireNonNull(expectedType);
        return method.getReturnType().equals(expectedType);
    }

    /**
     * Unlike ==, two NaNs compare equal; zeros of either sign also compare equal.
     */
    public static boolean equalsDouble(double first, double second) {
        double normalizedFirst = first == 0.0d ? 0.0d : first;
        double normalizedSecond = second == 0.0d ? 0.0d : second;
        return normalizedFirst == normalizedSecond || (Double.isNaN(normalizedFirst) && Double.isNaN(normalizedSecond));
    }

    /**
     * Reads and then resets the stored missed-call list, so each entry is handed out once. The
     * reset is queued before parsing, so malformed data is discarded rather than kept for a retry.
     */
    public static ArrayList takeMissedCalls(MainActivity activity) {
        Objects.requireNonNull(activity);
        String json = activity.getApplicationContext().getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE).getString("missed_calls_json", "[]");
        if (json == null) {
            json = "[]";
        }
        activity.getApplicationContext().getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE).edit().putString("missed_calls_json", "[]").apply();
        ArrayList missedCalls = new ArrayList();
        try {
            JSONArray history = new JSONArray(json);
            int length = history.length();
            // Each item becomes a map whose phone defaults to "" and whose timestamp defaults to
            // 0. A parse error stops the loop, and the entries read so far are returned.
            for (int index = 0; index < length; index++) {
                JSONObject entry = history.getJSONObject(index);
                missedCalls.add(MapBuilder.mapOf(new Pair[] {
                        new Pair("phone", entry.optString("phone", "")),
                        new Pair("timestamp", Long.valueOf(entry.optLong("timestamp", 0L)))
                }));
            }
        } catch (Exception ignored) {
        }
        return missedCalls;
    }

    /**
     * Acts only when CompanionInCallService.activeCall is set. After disconnect the field is
     * cleared and both listeners are told, the second with STATE_DISCONNECTED and time 0,
     * matching the inactive event of notifyCallState. If disconnect throws, the error is logged
     * and the field and listeners stay as they were.
     */
    public static void disconnectActiveCall() {
        Call call = CompanionInCallService.activeCall;
        if (call != null) {
            try {
                Log.i("CompanionInCallService", "Calling activeCall.disconnect() on Telecom Call object");
                call.disconnect();
                CompanionInCallService.activeCall = null;
                CallStateListener callActiveListener = CompanionInCallService.callActiveListener;
                if (callActiveListener != null) {
                    callActiveListener.setActive(false);
                }
                CallStateEmitter callStateListener = CompanionInCallService.callStateListener;
                if (callStateListener != null) {
                    callStateListener.emitState(Call.STATE_DISCONNECTED, 0L);
                }
            } catch (Exception e) {
                Log.e("CompanionInCallService", "Error disconnecting telecom call: " + e.getMessage());
            }
        }
    }

    public static boolean equalsFloat(float first, float second) {
        float normalizedFirst = first == 0.0f ? 0.0f : first;
        float normalizedSecond = second == 0.0f ? 0.0f : second;
        return normalizedFirst == normalizedSecond || (Float.isNaN(normalizedFirst) && Float.isNaN(normalizedSecond));
    }

    public static Call getActiveCall() {
        return CompanionInCallService.activeCall;
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found. A wrapper around an
     * activity returns that activity, while an application context, whose base is neither an
     * Activity nor a wrapper, ends in null.
     */
    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Reads the static off-hook flag directly, so the result is only as current as the receiver's
     * last update.
     */
    public static boolean isCallStandbyActive() {
        return PhoneStateReceiver.wasOffHook;
    }

    /**
     * Both OperationResult methods forward to getDelegate, which is called again each time, so a
     * subclass may return a different delegate per call.
     */
    @Override
    public void c(String key, Object value) {
        getDelegate().c(key, value);
    }

    @Override
    public void m(Object obj) {
        getDelegate().m(obj);
    }

    @Override
    public String toString() {
        // Only code 28 prints the method, SQL and arguments, for example: query SELECT * FROM t
        // WHERE id = ? [5]. Other codes use the default Object form.
        switch (this.operation) {
            case 28:
                String method = getMethod();
                String sql = (String) getArgument("sql");
                return method + " " + sql + " " + ((List) getArgument("arguments"));
            default:
                return super.toString();
        }
    }

    /**
     * True only when the stored value is Boolean.TRUE; a missing key, null, false or the string
     * "true" all give false.
     */
    public boolean isNoResult() {
        return Boolean.TRUE.equals(getArgument("noResult"));
    }

    /**
     * Casts sql to String and arguments to List, so other stored types throw ClassCastException
     * here, while missing values pass through as null.
     */
    public SqlQuery toSqlQuery() {
        return new SqlQuery((String) getArgument("sql"), (List) getArgument("arguments"));
    }

    public abstract boolean isInTransaction();

    public abstract void notifyDone(Waiter first, Waiter second);

    public abstract void notifyCancel(Waiter waiter, Thread thread);

    public abstract boolean isRecoverable(AbstractFuture future, Listener listener);

    public abstract boolean tryConsume(AbstractFuture future, Object expected, Object update);

    public abstract boolean isSafeToAdd(AbstractFuture future, Waiter expected, Waiter update);

    /**
     * Supplies the sql, arguments and noResult values that toString, isNoResult and toSqlQuery
     * look up by key.
     */
    public abstract Object getArgument(String key);

    public abstract String getMethod();

    /**
     * The target that c and m forward to.
     */
    public abstract OperationResult getDelegate();

    /**
     * Throws the given throwable without wrapping it. At call sites T is inferred as
     * RuntimeException, and the erased cast lets checked exceptions escape undeclared. Callers
     * write throw rethrow(...) so the compiler sees control end there, although this method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
