/*
 * Holds the call that telecom hands to this in-call service and reports it through static
 * listeners that other code installs. The latest added call always replaces activeCall. When
 * that same stored call is removed, a call that telecom still holds takes its place; only when none
 * is left is the field cleared and a disconnect reported.
 */
package com.mivolix.callingcrm.flutter_companion;

import android.telecom.InCallService;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import calls.CallCallback;
import app.calls.CallStateEmitter;
import app.calls.CallStateListener;


public final class CompanionInCallService extends InCallService {

    public static android.telecom.Call activeCall = null;
    public static CallStateListener callActiveListener = null;
    public static CallStateEmitter callStateListener = null;

    @Override
    public void onCallAdded(@NonNull android.telecom.Call call) {
        super.onCallAdded(call);
        Log.i("CompanionInCallService", "onCallAdded: " + call);
        activeCall = call;

        if (callActiveListener != null) {
            callActiveListener.setActive(true);
        }

        if (callStateListener != null) {
            Integer state = call.getState();
            android.telecom.Call.Details details = call.getDetails();
            // When details are absent, 0 is reported as the connect time.
            long connectTime = details != null ? details.getConnectTimeMillis() : 0L;
            callStateListener.emitState(state, connectTime);
        }

        // The callback is attached only after the initial state has been emitted to the listener.
        call.registerCallback(new CallCallback());
    }

    @Override
    public void onCallRemoved(@NonNull android.telecom.Call call) {
        super.onCallRemoved(call);
        Log.i("CompanionInCallService", "onCallRemoved: " + call);
        if (Objects.equals(activeCall, call)) {
            // Telecom has already dropped the removed call from getCalls(); a call still held
            // there, such as the first of two, becomes the active call again and nothing ends.
            List<android.telecom.Call> remaining = getCalls();
            activeCall = remaining.isEmpty() ? null : remaining.get(remaining.size() - 1);
            if (activeCall != null) {
                return;
            }
            if (callActiveListener != null) {
                callActiveListener.setActive(false);
            }
            if (callStateListener != null) {
                // A removal always reports STATE_DISCONNECTED with a connect time of 0, whatever
                // the call's last state was.
                callStateListener.emitState(android.telecom.Call.STATE_DISCONNECTED, 0L);
            }
        }
    }
}
