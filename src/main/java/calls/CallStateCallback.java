/* Passes the telephony call state (SDK 31 and later) to MainActivity.updateCallState. */
package calls;

import android.telephony.TelephonyCallback;

import com.mivolix.callingcrm.flutter_companion.MainActivity;

/**
 * It hands the raw telephony state to the same static MainActivity.updateCallState as
 * LegacyCallStateListener, so Dart gets the same reports on either SDK path.
 */
public final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    public final MainActivity activity;

    public CallStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state) {
        // The state is a TelephonyManager CALL_STATE_ value, passed on unchanged together with the
        // activity held here.
        MainActivity.updateCallState(activity, state);
    }
}
