/*
 * Checks under Robolectric that a ringing phone-state broadcast, sent with no receiver named,
 * reaches the app and leaves the caller's number in its private preferences.
 */
package com.mivolix.callingcrm.flutter_companion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    @Test
    public void ringingBroadcastReachesTheManifestReceiverAndStoresTheNumber() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // The same number is asserted below, so both literals must change together.
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550001111");
        app.sendBroadcast(intent);
        // Delivery is queued on the main looper, so it is run here before the preference is read;
        // without this the read would see null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+15550001111", app.getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE).getString("last_incoming_number", null));
    }
}
