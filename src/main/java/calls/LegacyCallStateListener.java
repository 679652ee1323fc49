/* Passes the telephony call state (before SDK 31) to MainActivity.updateCallState. */
package calls;

import android.telephony.PhoneStateListener;

import com.mivolix.callingcrm.flutter_companion.MainActivity;

/**
 * It feeds the same static MainActivity.updateCallState as CallStateCallback, so both SDK paths
 * report alike.
 */
public final class LegacyCallStateListener extends PhoneStateListener {
    public final MainActivity activity;

    public LegacyCallStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // The phone number is dropped; only the state, with the held activity, reaches
        // updateCallState.
        MainActivity.updateCallState(activity, state);
    }
}
