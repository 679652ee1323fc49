/* Reports each state change of a telecom call to CompanionInCallService.callStateListener. */
package calls;

import android.telecom.Call;

import app.calls.CallStateEmitter;

import com.mivolix.callingcrm.flutter_companion.CompanionInCallService;

/**
 * Reads the static listener once into a local, so the null check and the call below use the same
 * value even if the field is changed in between.
 */
public final class CallCallback extends Call.Callback {

    @Override
    public void onStateChanged(Call call, int state) {
        CallStateEmitter listener = CompanionInCallService.callStateListener;
        if (listener != null) {
            Call.Details details = call.getDetails();
            // When the call has no details, 0 is passed as the connect time, the value the emitter
            // treats as not known.
            listener.emitState(state, details != null ? details.getConnectTimeMillis() : 0L);
        }
    }
}
