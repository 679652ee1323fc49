/* Ends the ongoing call through the telecom service (needs ANSWER_PHONE_CALLS). */
package telecom;

import android.telecom.TelecomManager;

public final class TelecomHelper {

    public static boolean endCall(TelecomManager telecomManager) {
        return telecomManager.endCall();
    }
}
