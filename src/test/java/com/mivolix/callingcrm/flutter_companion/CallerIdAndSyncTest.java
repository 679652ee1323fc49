/*
 * Runs the caller-ID, missed-call and call-log sync paths end to end on Robolectric against a
 * local CrmServer that holds two leads, one with every field filled and one whose fields are JSON
 * null. Each test signs in by sending saveNativeSession with the server's port, fires phone-state
 * broadcasts, then checks the posted notifications, the overlay service's view, scheduled jobs and
 * what the server counted or received. The app is started before the server, and signIn only works
 * after the server is running because it reads the bound port.
 */
package com.mivolix.callingcrm.flutter_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import app.telephony.CompanionHelper;

import crm.CrmServer;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AndroidHost;

/** Caller ID, the missed-call card and the call-log sync against the CRM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdAndSyncTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh host and app.
     */
    private final AndroidHost host = new AndroidHost();
    private CrmServer crm;

    @Before
    public void startAppAndServer() throws Exception {
        host.startApp();
        // Port 0 lets the system choose a free port, which signIn reads back. The tests treat
        // "crm-token" as the token the server accepts and "stale-token" as one it refuses. Lead
        // phones are stored with spaces, while the ringing numbers have none, so the lookup has to
        // match on digits.
        crm = new CrmServer(0, "crm-token", new JSONArray("[{\"phone\": \"+91 98765 43210\", \"full_name\": \"Ravi Kumar\", \"company\": \"Kumar Traders\","
                + " \"status\": \"follow_up\", \"total_calls\": 3, \"last_called_at\": \"2026-12-01 10:30\"}, {\"phone\": \"+1 555 010 2233\","
                + " \"full_name\": null, \"company\": null, \"status\": null, \"total_calls\": 0, \"last_called_at\": null}]"));
        crm.server.start();
    }

    @After
    public void stopServer() {
        // Stops the server started in startAppAndServer, with a zero delay argument.
        crm.server.stop(0);
    }

    /**
     * Token and whitelist are spliced in raw, so the whitelist must already be a JSON array
     * literal such as "[]". The base URL keeps its trailing slash; the session test shows trailing
     * slashes are trimmed on save.
     */
    private void signIn(String token, String whitelist) throws Exception {
        host.send("saveNativeSession", "{\"token\": \"" + token + "\", \"baseUrl\": \"http://127.0.0.1:" + crm.server.getAddress().getPort() + "/\", \"whitelistPhones\": " + whitelist + "}");
    }

    private void phoneState(String state, String number) throws Exception {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The incoming-number extra is added only when a number is given, so the IDLE broadcast in
        // the missed-call test carries none.
        host.app.sendBroadcast(number != null ? intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number) : intent);
        host.settle();
    }

    private Notification awaitNotification(int id) throws Exception {
        // The lead lookup runs off the main thread over HTTP, so a single settle may not be
        // enough. A timeout in settleUntil returns false and fails the assertion here.
        assertTrue(host.settleUntil(() -> host.notification(id) != null));
        return host.notification(id);
    }

    private CallerIdOverlayService overlayService() {
        // Returns the running service instance that the host recorded under the service's class
        // name.
        return (CallerIdOverlayService) host.services.get(CallerIdOverlayService.class.getName()).get();
    }

    @Test
    public void knownLeadRingingShowsTheLeadAndACardThatClosesByItsButton() throws Exception {
        host.grant("android.permission.SYSTEM_ALERT_WINDOW");
        signIn("crm-token", "[]");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        Notification shown = awaitNotification(8845);
        assertEquals("Incoming CRM Call: Ravi Kumar", shown.extras.getString(Notification.EXTRA_TITLE));
        // The status "follow_up" is shown as "FOLLOW UP", and total_calls 3 as "3 prev calls",
        // joined by bullets with company and last-call time.
        assertEquals("Kumar Traders • Stage: FOLLOW UP • 3 prev calls • Last: 2026-12-01 10:30", shown.extras.getString(Notification.EXTRA_TEXT));
        // The card is the overlay's first child. The second child of the card's first child is the
        // close button the test taps, and the tap must clear overlayView.
        ViewGroup card = (ViewGroup) overlayService().overlayView.getChildAt(0);
        ((ViewGroup) card.getChildAt(0)).getChildAt(1).performClick();
        assertNull(overlayService().overlayView);
    }

    @Test
    public void cardTapOpensTheAppTheCardTimesOutAndHideStopsTheService() throws Exception {
        host.grant("android.permission.SYSTEM_ALERT_WINDOW");
        signIn("crm-token", "[]");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        awaitNotification(8845);
        // Tapping the card body rather than the close button opens MainActivity and also removes
        // the card.
        overlayService().overlayView.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(overlayService().overlayView);
        // Clears the old notification so the next awaitNotification waits for a fresh post instead
        // of passing at once.
        host.app.getSystemService(android.app.NotificationManager.class).cancelAll();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        awaitNotification(8845);
        // Advancing the main looper by 25 seconds with no tap removes the card, so its timeout is
        // at most that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertNull(overlayService().overlayView);
        // hideOverlay stops the service itself, not just the view.
        CompanionHelper.hideOverlay(host.app);
        host.settle();
        assertFalse(host.services.containsKey(CallerIdOverlayService.class.getName()));
    }

    @Test
    public void leadFieldsThatAreJsonNullCountAsMissing() throws Exception {
        signIn("crm-token", "[]");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550102233");
        Notification shown = awaitNotification(8845);
        // A null full_name makes the title fall back to the number, and a null status reads as
        // CONTACTED. A null company, zero calls and a null last time are left out of the text.
        assertEquals("Incoming CRM Call: +15550102233", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stage: CONTACTED", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unknownNumberAndARefusedLookupBothGiveUnknownCaller() throws Exception {
        signIn("crm-token", "[]");
        // A number with no lead on the server gives the "Unknown Caller" title.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550009999");
        assertEquals("Incoming CRM Call: Unknown Caller", awaitNotification(8845).extras.getString(Notification.EXTRA_TITLE));
        host.app.getSystemService(android.app.NotificationManager.class).cancelAll();
        // With the refused token the lookup still reaches the server, which is why lookups ends at
        // 2. The text then shows the number and the not-saved note, the same as for an unknown
        // lead.
        signIn("stale-token", "[]");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        assertEquals("+919876543210 • Not yet saved in CRM leads", awaitNotification(8845).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, crm.lookups);
    }

    @Test
    public void withoutTokenTheSignInPromptShowsWithoutARequestAndWithoutPermissionNoCard() throws Exception {
        // With no session saved, the notification asks for sign-in and sends no request (lookups
        // stays 0). Without the overlay grant, no card is drawn.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        Notification shown = awaitNotification(8845);
        assertEquals("Incoming CRM Call: +919876543210", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sign in to ACME CRM to identify callers.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, crm.lookups);
        assertNull(overlayService().overlayView);
    }

    @Test
    public void missedCallIsStoredToldShownAndSynced() throws Exception {
        signIn("crm-token", "[]");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        // RINGING followed straight by IDLE, with no OFFHOOK between, is what the app treats as a
        // missed call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("Missed Call: Ravi Kumar", awaitNotification(8846).extras.getString(Notification.EXTRA_TITLE));
        // Reads the most recent message the app sent to the Dart side.
        assertTrue(host.dart.received.get(host.dart.received.size() - 1).startsWith("onMissedCall {phone=+919876543210, timestamp="));
        // A missed call schedules the one-off job 4102 with a 2500 ms delay, unlike the 150 ms
        // that triggerImmediateSync uses.
        assertEquals(2500L, host.app.getSystemService(JobScheduler.class).getPendingJob(4102).getMinLatencyMillis());
        assertTrue(host.send("drainMissedCalls", "").text.startsWith("success [{phone=+919876543210, timestamp="));
    }

    @Test
    public void syncPostsNewWhitelistedRowsOnceWithTheCallAttempt() throws Exception {
        host.grant("android.permission.READ_CALL_LOG");
        long now = System.currentTimeMillis();
        // Arguments are number, call type, duration in seconds and timestamp. Only the 20-second
        // row and the attempt row are expected to post. The two-day-old row and the
        // non-whitelisted number are not.
        host.addCallLog("+919876543210", 2, 10, now - 2 * 86400000L);
        host.addCallLog("+91 98765 43210", 1, 20, now - 3600000L);
        host.addCallLog("+15550009999", 1, 30, now - 1800000L);
        signIn("crm-token", "[\"+91 98765 43210\"]");
        host.send("setActiveCallAttemptId", "{\"callAttemptId\": 42}");
        // Reads the moment the attempt id was stored, so the next row is stamped exactly then and
        // is the one that carries call_attempt_id 42.
        long attemptSet = host.app.getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE).getLong("active_call_set_ts", 0);
        host.addCallLog("+919876543210", 2, 65, attemptSet);
        host.runJobs();
        assertEquals(2, crm.syncedLogs.size());
        assertEquals(20, crm.syncedLogs.get(0).getInt("duration_seconds"));
        assertFalse(crm.syncedLogs.get(0).has("call_attempt_id"));
        assertEquals(42, crm.syncedLogs.get(1).getInt("call_attempt_id"));
        // With no SIM data in the log row, sim_id is sent as an empty string, not left out.
        assertEquals("", crm.syncedLogs.get(1).getString("sim_id"));
        // A second run posts nothing more, so the sync remembers which rows it already sent.
        host.runJobs();
        assertEquals(2, crm.syncedLogs.size());
    }

    @Test
    public void syncSendsNothingWithoutTokenKeepsRowsAfterARefusalAndSendsAllWithoutWhitelist() throws Exception {
        host.grant("android.permission.READ_CALL_LOG");
        host.addCallLog("+15550009999", 1, 30, System.currentTimeMillis() - 60000L);
        // With no token saved, the sync job runs but sends nothing.
        host.send("triggerImmediateSync", "");
        host.runJobs();
        assertEquals(0, crm.syncedLogs.size());
        signIn("stale-token", "[]");
        host.runJobs();
        // After a refused upload, last_call_log_sync_ts is still unset, so the same rows are
        // retried later.
        assertFalse(host.app.getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE).contains("last_call_log_sync_ts"));
        // An empty whitelist sends every number, including one that no whitelist would match.
        signIn("crm-token", "[]");
        host.runJobs();
        assertEquals("+15550009999", crm.syncedLogs.get(0).getString("phone_number"));
    }
}
