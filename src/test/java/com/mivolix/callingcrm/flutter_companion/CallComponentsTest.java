/*
 * Drives the app's Android entry points end to end through an AndroidHost. The host starts the
 * app, runs queued work on settle, records each message sent to Dart, and tracks started services
 * and posted notifications. Each test feeds in one event and then checks three things. The events
 * are a phone-state broadcast, a telephony callback state, an in-call service adding or removing a
 * call, a Dart method call, a notification action or a fired alarm. The checks are the messages
 * Dart got, the requests the held Call made to telecom, and the resulting notifications, services
 * and scheduled jobs.
 */
package com.mivolix.callingcrm.flutter_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.Phone;
import android.telephony.TelephonyManager;

import com.android.internal.telecom.IInCallAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import start.AndroidHost;

/** The components Android calls: phone-state receiver, telephony callback, in-call and relay services, alarms. */
@RunWith(RobolectricTestRunner.class)
public class CallComponentsTest {
    private final AndroidHost host = new AndroidHost();
    /** What the held call asked of telecom, such as disconnectCall. */
    private final List<String> telecomRequests = new ArrayList<>();

    @Before
    public void startApp() {
        host.startApp();
    }

    /** A telecom call in the given state, whose requests to telecom are recorded. */
    private Call newCall(int state) {
        // The proxy records each method name called on it and returns null; both branches of the
        // conditional are null.
        IInCallAdapter telecom = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(), new Class[]{IInCallAdapter.class},
                (proxy, method, args) -> telecomRequests.add(method.getName()) ? null : null);
        // Call has no public constructor, so reflection builds one with no Phone, id call-1, the
        // recording adapter and this app's package.
        Call call = ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(Phone.class, null), ClassParameter.from(String.class, "call-1"),
                ClassParameter.from(InCallAdapter.class, new InCallAdapter(telecom)), ClassParameter.from(String.class, host.app.getPackageName()),
                ClassParameter.from(int.class, 34));
        // Sets the state that getState reports for this call.
        shadowOf(call).setState(state);
        return call;
    }

    private void phoneState(String state) throws Exception {
        // The broadcast carries only the state extra, with no number.
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Queued work runs here, before any assertion reads the results.
        host.settle();
    }

    private List<String> sentToDart() {
        // Copied and then cleared, so each call returns only the messages sent since the previous
        // one.
        List<String> sent = new ArrayList<>(host.dart.received);
        host.dart.received.clear();
        return sent;
    }

    @Test
    public void receiverTellsDartOfOffHookAndEndsTheCallOnceAtIdle() throws Exception {
        // The held call is set directly, without going through the in-call service.
        CompanionInCallService.activeCall = newCall(Call.STATE_ACTIVE);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        List<String> sent = sentToDart();
        assertEquals("onNativeCallStateChanged {isActive=true, state=OFFHOOK}", sent.get(0));
        // State 4 is Call.STATE_ACTIVE; the connect time is not asserted.
        assertTrue(sent.get(1).startsWith("onTelecomStateChanged {state=4, isActive=true, connectTimeMillis="));
        // Going off-hook starts no caller-ID overlay.
        assertFalse(host.services.containsKey(CallerIdOverlayService.class.getName()));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // At IDLE the held call is disconnected, and the relay service runs in the foreground with
        // notification 8840.
        assertTrue(telecomRequests.contains("disconnectCall"));
        assertTrue(sentToDart().contains("onNativeCallStateChanged {isActive=false, state=IDLE}"));
        assertEquals(8840, shadowOf(host.services.get(CallRelayForegroundService.class.getName()).get()).getLastForegroundNotificationId());
        JobScheduler jobs = host.app.getSystemService(JobScheduler.class);
        // Sync job 4102 is pending with a 3500 ms delay.
        assertEquals(3500L, jobs.getPendingJob(4102).getMinLatencyMillis());
        // With the jobs cancelled, a second IDLE sends nothing to Dart and schedules no job, so
        // end-of-call handling runs once per call.
        jobs.cancelAll();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(sentToDart().isEmpty());
        assertNull(jobs.getPendingJob(4102));
    }

    @Test
    public void telephonyCallbackTellsDartOfOffHookAndOfTheEndOnce() throws Exception {
        TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
        // The activity's callback is the one registered with TelephonyManager.
        assertSame(host.activity.telephonyCallback, shadowOf(telephony).getLastTelephonyCallback());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.settle();
        assertEquals("onNativeCallStateChanged {isActive=true, state=OFFHOOK}", sentToDart().get(0));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.settle();
        assertEquals("onNativeCallStateChanged {isActive=false, state=IDLE}", sentToDart().get(0));
        assertEquals(8840, shadowOf(host.services.get(CallRelayForegroundService.class.getName()).get()).getLastForegroundNotificationId());
        // A repeated IDLE produces no message.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.settle();
        assertTrue(sentToDart().isEmpty());
    }

    @Test
    public void inCallServiceHoldsTheCallAndReportsEachStateToDart() throws Exception {
        CompanionInCallService service = Robolectric.setupService(CompanionInCallService.class);
        Call call = newCall(Call.STATE_DIALING);
        service.onCallAdded(call);
        assertSame(call, CompanionInCallService.activeCall);
        // Adding a dialing call reports OFFHOOK and telecom state 1, with isActive false while
        // dialing.
        assertEquals("[onNativeCallStateChanged {isActive=true, state=OFFHOOK}, onTelecomStateChanged {state=1, isActive=false, connectTimeMillis=0}]", sentToDart().toString());
        // Later state changes reach Dart through the registered call callback.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);
        host.settle();
        assertEquals("[onTelecomStateChanged {state=4, isActive=true, connectTimeMillis=0}]", sentToDart().toString());
        service.onCallRemoved(call);
        assertNull(CompanionInCallService.activeCall);
        // Removal clears the held call and reports IDLE and state 7, Call.STATE_DISCONNECTED.
        assertEquals("[onNativeCallStateChanged {isActive=false, state=IDLE}, onTelecomStateChanged {state=7, isActive=false, connectTimeMillis=0}]", sentToDart().toString());
    }

    @Test
    public void secondCallEndingFirstLeavesTheFirstHeldAndInProgress() throws Exception {
        CompanionInCallService service = Robolectric.setupService(CompanionInCallService.class);
        Call first = newCall(Call.STATE_ACTIVE);
        Call second = newCall(Call.STATE_RINGING);
        for (Call call : new Call[]{first, second}) {
            // Both calls are added to the service's call list, so the first is still listed when
            // the second goes.
            shadowOf(service).addCall(call);
            service.onCallAdded(call);
        }
        // Drains the messages from adding both calls.
        sentToDart();
        shadowOf(service).removeCall(second);
        service.onCallRemoved(second);
        assertSame(first, CompanionInCallService.activeCall);
        // No IDLE is sent while another call is still in progress.
        assertTrue(sentToDart().isEmpty());
    }

    @Test
    public void endCallFromDartDisconnectsTheHeldCall() throws Exception {
        CompanionInCallService.activeCall = newCall(Call.STATE_ACTIVE);
        // The reply is success true; the call is disconnected and cleared, and Dart is told of
        // state 7.
        assertEquals("success true", host.send("endCall", "").text);
        assertTrue(telecomRequests.contains("disconnectCall"));
        assertNull(CompanionInCallService.activeCall);
        assertTrue(sentToDart().contains("onTelecomStateChanged {state=7, isActive=false, connectTimeMillis=0}"));
    }

    @Test
    public void notificationEndCallHangsUpTellsDartAndReturnsToStandby() throws Exception {
        host.send("startCallForeground", "{\"phoneNumber\": \"+15550001111\", \"leadName\": \"Ravi\"}");
        Notification call = host.notification(8841);
        // The notification shows the number and carries an End Call action.
        assertEquals("Dialing / In Call: +15550001111", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("End Call", call.actions[0].title);
        CompanionInCallService.activeCall = newCall(Call.STATE_ACTIVE);
        // Sends the action's PendingIntent directly, as a tap would.
        call.actions[0].actionIntent.send();
        host.settle();
        assertTrue(telecomRequests.contains("disconnectCall"));
        // Dart is told of the hang-up with null arguments.
        assertTrue(host.dart.received.contains("onNotificationHangup null"));
        // After hang-up the relay service falls back to the standby notification 8840;
        // stopStandbyService then removes it and stops the service.
        assertEquals(8840, shadowOf(host.services.get(CallRelayForegroundService.class.getName()).get()).getLastForegroundNotificationId());
        host.send("stopStandbyService", "");
        assertNull(host.notification(8840));
        assertFalse(host.services.containsKey(CallRelayForegroundService.class.getName()));
    }

    @Test
    public void firedReminderAlarmPostsItsNotification() throws Exception {
        host.send("scheduleCallbackAlarm", "{\"alarmId\": 1234, \"triggerAtMillis\": " + (System.currentTimeMillis() + 60000L) + ", \"title\": \"Call Ravi\", \"body\": \"He asked for noon\"}");
        // The alarm is set a minute ahead, and fireAlarms runs it without waiting.
        host.fireAlarms();
        // The reminder is posted under 9434 with the title and body from the call.
        Notification reminder = host.notification(9434);
        assertEquals("Call Ravi", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("He asked for noon", reminder.extras.getString(Notification.EXTRA_TEXT));
    }
}
