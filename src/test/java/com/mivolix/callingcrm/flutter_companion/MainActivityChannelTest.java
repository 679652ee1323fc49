/*
 * Calls each channel method by name with a JSON argument string through host.send and checks the
 * DartSide.Reply. A test reads the reply's text ("success …", "pending", "not implemented"), its
 * error code or its decoded value, and checks side effects through Robolectric shadows. Those
 * effects include started activities, notifications, services, jobs, alarms, shared preferences
 * and the activity's own fields. Tests that change Build.VERSION.SDK_INT restore 35 in a finally
 * block so later tests run at the default level.
 */
package com.mivolix.callingcrm.flutter_companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import app.telephony.CompanionHelper;

import bridge.DartSide;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import start.AndroidHost;

/** Each method the Dart side calls, sent through the channel that the start sets up. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelTest {
    private final AndroidHost host = new AndroidHost();
    private MainActivity activity;

    @Before
    public void startApp() {
        // The activity is kept because some tests call its permission and result callbacks or read
        // its mediaPlayer field directly.
        activity = host.startApp();
    }

    private SharedPreferences prefs() {
        // Same preferences file the app writes, so tests read and seed its keys directly.
        return host.app.getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE);
    }

    private Intent nextActivity() {
        // Each call takes the next recorded activity start off the queue, so calls must match the
        // order in which activities were started.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void standbyAndCallForegroundSwitchTheRelayNotification() throws Exception {
        // The standby service posts notification 8840.
        assertEquals("success true", host.send("startStandbyService", "").text);
        assertNotNull(host.notification(8840));
        // The call foreground switches the service to notification 8841, with the leadName in the
        // title.
        host.send("startCallForeground", "{\"phoneNumber\": \"+15550001111\", \"leadName\": \"Ravi\"}");
        assertEquals("📞 Active CRM Call: Ravi", host.notification(8841).extras.getString(Notification.EXTRA_TITLE));
        host.send("stopCallForeground", "");
        // Stopping the call foreground puts the same running service back on 8840, not stopping
        // it.
        assertTrue(shadowOf(host.services.get(CallRelayForegroundService.class.getName()).get()).getLastForegroundNotificationId() == 8840);
        host.send("stopStandbyService", "");
        // Stopping standby leaves no service running.
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void dialNumberCallsDirectlyWithTheGrantAndOnlyDialsWithout() throws Exception {
        // An empty number is rejected with an INVALID_ARGS error rather than a false result.
        assertEquals("INVALID_ARGS", host.send("dialNumber", "{\"phoneNumber\": \"\"}").code);
        // Without CALL_PHONE the number only opens the dialer (ACTION_DIAL).
        assertEquals("success true", host.send("dialNumber", "{\"phoneNumber\": \"+91 (987) 654-3210\"}").text);
        assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
        host.grant("android.permission.CALL_PHONE");
        // With the grant the call is placed directly. Spaces, parentheses and hyphens are
        // stripped, keeping the leading plus, and the 1-based simSlot 2 becomes slot_id 1. With no
        // leadName, the title says "CRM Contact".
        host.send("dialNumber", "{\"phoneNumber\": \"+91 (987) 654-3210\", \"simSlot\": 2}");
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+919876543210", call.getData().getSchemeSpecificPart());
        assertEquals(1, call.getIntExtra("slot_id", -1));
        assertEquals("📞 Active CRM Call: CRM Contact", host.notification(8841).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void simTwoBelowApi30DialsThroughTheAccountHoldingItsIccid() throws Exception {
        host.grant("android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE");
        // Two active SIMs, in slot indexes 0 and 1, each with its own ICCID.
        shadowOf(host.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId("8991200001").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setIccId("8991300002").buildSubscriptionInfo());
        TelecomManager telecom = host.app.getSystemService(TelecomManager.class);
        // Registers and enables one phone account for each SIM, with the account id equal to that
        // SIM's ICCID.
        for (String iccId : new String[]{"8991200001", "8991300002"}) {
            PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName("com.android.phone", "TelephonyConnectionService"), iccId);
            telecom.registerPhoneAccount(PhoneAccount.builder(account, iccId).build());
            shadowOf(telecom).enablePhoneAccount(account, true);
        }
        // Forces API 29 so the pre-30 branch runs. The finally block restores the level even if
        // send throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            host.send("dialNumber", "{\"phoneNumber\": \"+15550001111\", \"simSlot\": 2}");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Slot 2 maps to slot index 1, whose ICCID names the account put on the call intent.
        PhoneAccountHandle used = nextActivity().getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class);
        assertEquals("8991300002", used.getId());
    }

    @Test
    public void simSlotsListActiveSubscriptionsWithTheGrant() throws Exception {
        shadowOf(host.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setCarrierName("Jio").buildSubscriptionInfo());
        // Without READ_PHONE_STATE the reply is an empty list, not an error.
        assertEquals("success []", host.send("getSimSlots", "").text);
        host.grant("android.permission.READ_PHONE_STATE");
        Map slot = (Map) ((List) host.send("getSimSlots", "").value).get(0);
        // The 0-based slot index is reported as 1-based sim_slot.
        assertEquals(1, slot.get("sim_slot"));
        assertEquals("Jio", slot.get("carrier_name"));
        assertEquals(3, slot.get("subscription_id"));
    }

    @Test
    public void defaultDialerIsReportedAndRequestedThroughTheRole() throws Exception {
        assertEquals("success false", host.send("isDefaultDialer", "").text);
        shadowOf(host.app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(host.app.getPackageName());
        assertEquals("success true", host.send("isDefaultDialer", "").text);
        // While the dialer role is not available, the request falls back to the TelecomManager
        // change-dialer intent. Once RoleManager offers ROLE_DIALER, the request goes through it
        // instead.
        host.send("requestDefaultDialer", "");
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, nextActivity().getAction());
        shadowOf(host.app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        host.send("requestDefaultDialer", "");
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, nextActivity().getAction());
    }

    @Test
    public void overlayPermissionIsReportedAndItsSettingsOpened() throws Exception {
        assertEquals("success false", host.send("canDrawOverlays", "").text);
        // The request replies true at once, whether or not the grant is later given, and just
        // opens the settings screen.
        assertEquals("success true", host.send("requestOverlayPermission", "").text);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", nextActivity().getAction());
        host.grant("android.permission.SYSTEM_ALERT_WINDOW");
        assertEquals("success true", host.send("canDrawOverlays", "").text);
    }

    @Test
    public void permissionsAreCheckedAndRequestedWithALaterAnswer() throws Exception {
        // These four grants are enough for all_granted even though send_sms is still false.
        host.grant("android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_STATE", "android.permission.ANSWER_PHONE_CALLS");
        Map flags = (Map) host.send("checkPermissions", "").value;
        assertEquals(true, flags.get("all_granted"));
        assertEquals(false, flags.get("send_sms"));
        // The reply stays "pending" until the activity's permission callback answers it. The same
        // Reply object is updated later.
        DartSide.Reply reply = host.send("requestAllPermissions", "");
        assertEquals("pending", reply.text);
        assertEquals(9182, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Request code 9182 with -1 (PackageManager.PERMISSION_DENIED) completes the pending reply
        // with false.
        activity.onRequestPermissionsResult(9182, new String[]{"android.permission.SEND_SMS"}, new int[]{-1});
        assertEquals("success false", reply.text);
        host.grant("android.permission.SEND_SMS", "android.permission.POST_NOTIFICATIONS");
        // Once everything is granted, the request answers true straight away without waiting for a
        // callback.
        assertEquals("success true", host.send("requestAllPermissions", "").text);
    }

    @Test
    public void notificationPermissionIsLeftOutOfTheRequestBelowApi33() {
        // At API 32, POST_NOTIFICATIONS is dropped from the request and only SEND_SMS is asked
        // for.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            CompanionHelper.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS", "android.permission.SEND_SMS"});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertArrayEquals(new String[]{"android.permission.SEND_SMS"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void sessionIsSavedWithItsSyncJobAndClearedAgain() throws Exception {
        host.send("setActiveCallAttemptId", "{\"callAttemptId\": 42}");
        // The "api//" base URL is stored without trailing slashes. "+91 98765-43210" and
        // "9876543210" end in the same ten digits and are stored once, while "12345" is absent
        // from the stored list.
        host.send("saveNativeSession", "{\"token\": \"t1\", \"baseUrl\": \"http://127.0.0.1:9/api//\", \"userName\": \"Asha\", \"whitelistPhones\": [\"+91 98765-43210\", \"9876543210\", \"12345\"]}");
        assertEquals("http://127.0.0.1:9/api", prefs().getString("base_url", null));
        assertEquals("[\"9876543210\"]", prefs().getString("whitelist_suffixes_json", null));
        // Saving a session schedules the job with id 4101.
        assertNotNull(host.app.getSystemService(JobScheduler.class).getPendingJob(4101));
        host.send("clearNativeSession", "");
        assertNull(prefs().getString("auth_token", null));
        // Clearing the session removes the token but leaves the active call attempt id in place.
        assertEquals(42, prefs().getInt("active_call_attempt_id", 0));
        // Setting the attempt id to 0 removes the timestamp that a non-zero id records.
        host.send("setActiveCallAttemptId", "{\"callAttemptId\": 0}");
        assertFalse(prefs().contains("active_call_set_ts"));
    }

    @Test
    public void blankSessionIsNotSaved() throws Exception {
        // A whitespace-only token still replies success true, but nothing is stored and no job is
        // scheduled.
        assertEquals("success true", host.send("saveNativeSession", "{\"token\": \" \", \"baseUrl\": \"http://127.0.0.1:9\"}").text);
        assertNull(prefs().getString("base_url", null));
        assertNull(host.app.getSystemService(JobScheduler.class).getPendingJob(4101));
    }

    @Test
    public void triggerImmediateSyncSchedulesTheOneOffJob() throws Exception {
        host.send("triggerImmediateSync", "");
        // The immediate sync reuses job id 4102 with a 150 ms delay.
        assertEquals(150L, host.app.getSystemService(JobScheduler.class).getPendingJob(4102).getMinLatencyMillis());
    }

    @Test
    public void callLogsNeedTheGrantAndComeNewestFirst() throws Exception {
        // Without READ_CALL_LOG the call fails with a PERMISSION_DENIED error.
        assertEquals("PERMISSION_DENIED", host.send("getCallLogs", "").code);
        host.grant("android.permission.READ_CALL_LOG");
        host.addCallLog("+15550001111", 1, 30, 3000000000L);
        host.addCallLog("+15550002222", 2, 45, 3000002000L);
        host.addCallLog("+15550003333", 3, 0, 3000003000L);
        // sinceTimestamp 3000001000 excludes the row at 3000000000, which leaves two rows. Limit 2
        // keeps both, and newest first puts the 3000003000 row at index 0.
        List logs = (List) host.send("getCallLogs", "{\"limit\": 2, \"sinceTimestamp\": 3000001000}").value;
        assertEquals(2, logs.size());
        Map newest = (Map) logs.get(0);
        assertEquals("+15550003333", newest.get("phone_number"));
        assertEquals(3, newest.get("call_type"));
        assertEquals(3000003000L, newest.get("call_timestamp"));
        // No SIM data in the row gives an empty sim_id.
        assertEquals("", newest.get("sim_id"));
    }

    @Test
    public void missedCallsAreHandedOutOnce() throws Exception {
        // Seeds the stored list directly. The reply text shows each entry in Map form.
        prefs().edit().putString("missed_calls_json", "[{\"phone\": \"+15550001111\", \"timestamp\": 5}]").apply();
        assertEquals("success [{phone=+15550001111, timestamp=5}]", host.send("drainMissedCalls", "").text);
        // The second drain is empty, so draining also clears the stored list.
        assertEquals("success []", host.send("drainMissedCalls", "").text);
    }

    @Test
    public void smsIsRejectedWhenBlankAndOtherwiseOpensTheComposer() throws Exception {
        // A blank number gives mode "invalid" and no activity.
        assertEquals("success {sent=false, mode=invalid}", host.send("sendDirectSms", "{\"phoneNumber\": \" \", \"message\": \"Hi\"}").text);
        // A valid number only opens the SMS composer, with the digits in an smsto URI and the text
        // in sms_body. Nothing is sent directly.
        assertEquals("success {sent=true, mode=composer}", host.send("sendDirectSms", "{\"phoneNumber\": \"+91 98765-43210\", \"message\": \"Hi\"}").text);
        Intent composer = nextActivity();
        assertEquals("smsto:+919876543210", composer.getData().toString());
        assertEquals("Hi", composer.getStringExtra("sms_body"));
    }

    @Test
    public void whatsAppLinkGetsTheCountryCodeForTenDigits() throws Exception {
        // The ten digits "98765 43210" get the 91 country code prefixed, and the message space is
        // encoded as %20. The reply names "browser" as the package.
        assertEquals("success {launched=true, package=browser}", host.send("sendWhatsAppBusiness", "{\"phoneNumber\": \"98765 43210\", \"message\": \"Hi there\"}").text);
        assertEquals("https://api.whatsapp.com/send?phone=919876543210&text=Hi%20there", nextActivity().getData().toString());
        // A number with no digits launches nothing and reports an empty package.
        assertEquals("success {launched=false, package=}", host.send("sendWhatsAppBusiness", "{\"phoneNumber\": \"--\"}").text);
    }

    @Test
    public void deviceInfoJoinsManufacturerAndModel() throws Exception {
        // Robolectric reports "robolectric" for both manufacturer and model, and device_name joins
        // them with a space.
        assertEquals("success {manufacturer=robolectric, model=robolectric, device_name=robolectric robolectric}", host.send("getDeviceInfo", "").text);
    }

    @Test
    public void callIsActiveWhileTheTelephonyStateIsOffHook() throws Exception {
        // isCallActive follows the telephony call state and is true only while it is OFFHOOK.
        assertEquals("success false", host.send("isCallActive", "").text);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("success true", host.send("isCallActive", "").text);
    }

    @Test
    public void callbackAlarmIsSetForTheFutureOnlyAndCancelled() throws Exception {
        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        // 3000000000 ms is about 35 days after the epoch, so it lies in the past and no alarm is
        // set.
        host.send("scheduleCallbackAlarm", "{\"alarmId\": 5, \"triggerAtMillis\": 3000000000}");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        long due = System.currentTimeMillis() + 3600000L;
        // A time one hour ahead is scheduled at exactly that trigger time. Cancelling with the
        // same alarmId removes it again.
        host.send("scheduleCallbackAlarm", "{\"alarmId\": 5, \"triggerAtMillis\": " + due + "}");
        assertEquals(due, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        host.send("cancelCallbackAlarm", "{\"alarmId\": 5}");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void localNotificationIsPostedAsAReminder() throws Exception {
        // Input id 7 is posted under notification id 9207, with the body carried as big text.
        host.send("showLocalNotification", "{\"id\": 7, \"title\": \"Hot lead\", \"body\": \"Call back\"}");
        Notification shown = host.notification(9207);
        assertEquals("Hot lead", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call back", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void wakeUpTakesAWakeLockAndSleepLetsTheScreenOffAndMovesTheAppBack() throws Exception {
        // A locked keyguard is set first. Waking then takes a wake lock that is still held
        // afterwards.
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals("success true", host.send("wakeUpPhone", "").text);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Sleep clears FLAG_KEEP_SCREEN_ON from the window and moves the task to the back.
        assertEquals("success true", host.send("sleepOrMinimize", "").text);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void audioPlaysAnExistingFileAndStopsAtItsEnd() throws Exception {
        // A path with no file behind it gives false, not an error.
        assertEquals("success false", host.send("playAudioFile", "{\"filePath\": \"/nowhere.m4a\"}").text);
        File file = File.createTempFile("rec", ".m4a");
        // Registers a 1000 ms duration for the file so the shadow player can finish. Idling 2
        // seconds passes its end, and completion clears mediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals("success true", host.send("playAudioFile", "{\"filePath\": \"" + file.getAbsolutePath() + "\"}").text);
        assertNotNull(activity.mediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.mediaPlayer);
        // Starts playback again so stopAudioPlayback has a live player to release.
        host.send("playAudioFile", "{\"filePath\": \"" + file.getAbsolutePath() + "\"}");
        assertEquals("success true", host.send("stopAudioPlayback", "").text);
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void pickedAudioIsCopiedIntoTheCache() throws Exception {
        // The picker reply stays "pending" until the activity result arrives.
        DartSide.Reply reply = host.send("pickAudioFile", "");
        assertEquals("pending", reply.text);
        Uri picked = Uri.parse("content://media/picked/1");
        // Backs the picked URI with the bytes "audio" so the copy has content to read.
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("audio".getBytes()));
        // Returns the picker's own intent as the result, which completes the reply with the path
        // of the cached copy.
        shadowOf(activity).receiveResult(nextActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        File copy = new File((String) reply.value);
        assertEquals("manual_recordings", copy.getParentFile().getName());
        assertEquals("audio", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void recordingsAreFoundByNumberAndListedNewestFirst() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Recordings/Call");
        folder.mkdirs();
        File older = new File(folder, "other_5550001111.m4a");
        File match = new File(folder, "Ravi_9876543210.m4a");
        // Both files get 600 bytes of content; only their age differs.
        Files.write(older.toPath(), new byte[600]);
        Files.write(match.toPath(), new byte[600]);
        // The other file is dated one minute back so the newest-first order is fixed.
        older.setLastModified(System.currentTimeMillis() - 60000L);
        // The number "+91 98765 43210" matches the file whose name ends in its last ten digits.
        assertEquals(match.getAbsolutePath(), host.send("findCallRecording", "{\"phoneNumber\": \"+91 98765 43210\"}").value);
        List recent = (List) host.send("getRecentRecordings", "{\"limit\": 5}").value;
        assertEquals(match.getAbsolutePath(), ((Map) recent.get(0)).get("path"));
        assertEquals(older.getAbsolutePath(), ((Map) recent.get(1)).get("path"));
        // A negative limit is reported as a RECENT_ERROR error code.
        assertEquals("RECENT_ERROR", host.send("getRecentRecordings", "{\"limit\": -1}").code);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // A method name the channel does not handle replies "not implemented".
        assertEquals("not implemented", host.send("noSuchMethod", "").text);
    }
}
