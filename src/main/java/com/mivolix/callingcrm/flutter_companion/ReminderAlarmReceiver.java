/*
 * Shows a callback reminder notification when an alarm broadcast arrives, passing its id, title
 * and body on to CompanionHelper.
 */
package com.mivolix.callingcrm.flutter_companion;

import app.telephony.CompanionHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public final class ReminderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Alarms without EXTRA_ALARM_ID all share id 1, and missing title or body extras get the
        // default reminder text.
        int alarmId = intent.getIntExtra("EXTRA_ALARM_ID", 1);
        String title = intent.getStringExtra("EXTRA_TITLE");
        String body = intent.getStringExtra("EXTRA_BODY");
        if (title == null)
            title = "Scheduled CRM Callback Due";
        if (body == null)
            body = "Open MIVOLIX Calling CRM to place the callback.";

        CompanionHelper.showReminderNotification(context, alarmId, title, body);
    }
}
