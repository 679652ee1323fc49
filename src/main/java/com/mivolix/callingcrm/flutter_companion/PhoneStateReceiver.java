/*
 * Turns RINGING, OFFHOOK and IDLE phone-state broadcasts into call events: caller-ID overlay
 * requests, Flutter channel callbacks, a stored missed-call history, and call-log syncs. Static
 * fields lose their values if the process dies between broadcasts, so session flags are read both
 * from them and from cached values in mivolix_native_prefs, and each transition passes the new flags
 * to CompanionHelper.savePhoneState. At IDLE the remembered flags decide the outcome: ringing
 * without off-hook is a missed call, any off-hook is an ended call, and anything else only hides
 * the overlay.
 */
package com.mivolix.callingcrm.flutter_companion;

import app.telephony.CompanionHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodChannel;


import collections.MapBuilder;

import core.Pair;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

public final class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * In-memory copies of the session flags, which start as false whenever the process starts
     * fresh.
     */
    public static boolean wasRinging = false;
    public static boolean wasOffHook = false;
    /**
     * Kept only in memory. At IDLE it still marks a call as answered if the cached off-hook flag
     * is absent.
     */
    public static int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (!Objects.equals(intent.getAction(), TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            return;
        }

        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        android.content.SharedPreferences nativePrefs = context.getApplicationContext()
                .getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE);

        boolean cachedRinging = nativePrefs.getBoolean("phone_was_ringing", false);
        // A flag set either in memory or in the cached preferences counts, so either source alone
        // is enough to classify the call at IDLE.
        boolean ringingSession = cachedRinging || wasRinging;
        boolean cachedOffHook = nativePrefs.getBoolean("phone_was_offhook", false);
        boolean offHookSession = cachedOffHook || wasOffHook;

        // Fall back to the last cached incoming number when the broadcast carries none
        if ((incomingNumber == null || StringUtils.isNullOrEmpty(incomingNumber))) {
            String cachedNum = nativePrefs.getString("last_incoming_number", null);
            incomingNumber = cachedNum != null ? cachedNum : "";
        }

        Log.d("PhoneStateReceiver", "ACTION_PHONE_STATE_CHANGED: " + stateStr + " num=" + incomingNumber);

        if (Objects.equals(stateStr, TelephonyManager.EXTRA_STATE_RINGING)) {
            wasRinging = true;
            lastCallState = TelephonyManager.CALL_STATE_RINGING;
            // The existing off-hook flag is passed through unchanged, and only the ringing flag is
            // forced to true.
            CompanionHelper.savePhoneState(context, true, offHookSession, incomingNumber);

            // If neither the broadcast nor the cache has a number, no overlay is requested and
            // Flutter is not told.
            if (!StringUtils.isNullOrEmpty(incomingNumber)) {
                Intent overlayIntent = new Intent(context, CallerIdOverlayService.class);
                overlayIntent.setAction("ACTION_SHOW_INCOMING");
                overlayIntent.putExtra("EXTRA_PHONE", incomingNumber);
                // startService can throw, for example for a background app on API 26 and later.
                // Each side effect has its own guard, so one failure does not block the next.
                try {
                    context.startService(overlayIntent);
                } catch (Exception ignored) {
                }
                try {
                    MethodChannel channel = MainActivity.channel;
                    if (channel != null) {
                        Map<String, String> args = Collections.singletonMap("phone", incomingNumber);
                        channel.invokeMethod("onIncomingCall", args, null);
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (Objects.equals(stateStr, TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            wasOffHook = true;
            lastCallState = TelephonyManager.CALL_STATE_OFFHOOK;
            CompanionHelper.savePhoneState(context, ringingSession, true, incomingNumber);

            CompanionHelper.hideOverlay(context);
            CompanionHelper.notifyCallState(true, "OFFHOOK");
        } else if (Objects.equals(stateStr, TelephonyManager.EXTRA_STATE_IDLE)) {
            boolean wasOn = offHookSession || (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK);
            boolean wasRing = ringingSession;

            // Example: RINGING then IDLE gives ringingSession true and offHookSession false, which
            // is a missed call. RINGING, OFFHOOK, IDLE is an ended call instead, because off-hook
            // takes precedence.
            boolean hasIncomingMissed = wasRing && !offHookSession;
            boolean hasOutgoingDropped = wasOn;

            // The session is cleared before any branch runs, so the next broadcast always starts
            // from idle even if the code below throws.
            wasOffHook = false;
            wasRinging = false;
            lastCallState = TelephonyManager.CALL_STATE_IDLE;
            CompanionHelper.savePhoneState(context, false, false, null);

            // A missed call with no known number, and also no off-hook, falls through to the final
            // branch.
            if (hasIncomingMissed && !StringUtils.isNullOrEmpty(incomingNumber)) {
                Log.i("PhoneStateReceiver", "Missed call captured for " + incomingNumber);
                long timestamp = System.currentTimeMillis();

                String cachedJson = nativePrefs.getString("missed_calls_json", "[]");
                String json = cachedJson != null ? cachedJson : "[]";
                JSONArray history;
                try {
                    // If the stored history cannot be parsed, a new empty history is started and
                    // the broadcast goes on.
                    history = new JSONArray(json);
                } catch (Exception e) {
                    history = new JSONArray();
                }
                try {
                    JSONObject entry = new JSONObject();
                    entry.put("phone", incomingNumber);
                    entry.put("timestamp", timestamp);
                    history.put(entry);
                    // Keep only the 50 most recent missed calls
                    JSONArray trimmed = new JSONArray();
                    // Example: 50 stored entries plus the new one give length 51 and start 1, so
                    // only index 0, the oldest entry, is dropped.
                    int start = Math.max(0, history.length() - 50);
                    int length = history.length();
                    for (int index = start; index < length; index++) {
                        trimmed.put(history.get(index));
                    }
                    nativePrefs.edit().putString("missed_calls_json", trimmed.toString()).apply();
                } catch (JSONException e) {
                    // A JSONException escapes onReceive unchanged through rethrowUnchecked.
                    throw rethrowUnchecked(e);
                }

                Intent overlayIntent = new Intent(context, CallerIdOverlayService.class);
                overlayIntent.setAction("ACTION_SHOW_MISSED");
                overlayIntent.putExtra("EXTRA_PHONE", incomingNumber);
                try {
                    context.startService(overlayIntent);
                } catch (Exception ignored) {
                }
                try {
                    MethodChannel channel = MainActivity.channel;
                    if (channel != null) {
                        Pair[] entries = new Pair[2];
                        entries[0] = new Pair("phone", incomingNumber);
                        entries[1] = new Pair("timestamp", timestamp);
                        channel.invokeMethod("onMissedCall", MapBuilder.mapOf(entries), null);
                    }
                } catch (Exception ignored) {
                }
                // The missed-call sync passes a smaller delay argument than the ended-call sync
                // below.
                CompanionHelper.scheduleImmediateCallLogSync(context, 2500L);
            } else if (hasOutgoingDropped) {
                Log.i("PhoneStateReceiver", "Hardware call terminated on phone (OFFHOOK -> IDLE). Syncing CRM!");
                CompanionHelper.hideOverlay(context);
                CompanionHelper.stopCallForeground(context);
                CompanionHelper.disconnectActiveCall();
                CompanionHelper.notifyCallState(false, "IDLE");
                CompanionHelper.scheduleImmediateCallLogSync(context, 3500L);
            } else {
                // An IDLE with neither ringing nor off-hook recorded, such as a second IDLE in a
                // row, only hides the overlay.
                CompanionHelper.hideOverlay(context);
            }
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked, so the
        // original checked exception is thrown as is. The RuntimeException return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
