/*
 * Sends the call-log rows written since the last sync to the CRM server. It runs as job 4101
 * (periodic) and 4102 (immediate), both scheduled by CompanionHelper, and does its work on a
 * thread of its own before calling jobFinished. Nothing is sent without a saved token and base
 * URL, without the READ_CALL_LOG grant, or when there are no new rows. The first sync looks back
 * 24 hours; each successful one stores the newest date it sent, where the next one starts.
 */
package com.mivolix.callingcrm.flutter_companion;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import text.StringUtils;

public final class CallLogSyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                syncCallLogs();
            } catch (Exception e) {
                Log.e("CallLogSyncJobService", "Call log sync failed: " + e.getMessage());
            }
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Rows carry the keys getCallLogs gives Dart. When whitelist_suffixes_json is non-empty, only
     * numbers whose digits end with one of its suffixes are sent. Rows dated at or after
     * active_call_set_ts carry active_call_attempt_id as call_attempt_id.
     */
    public void syncCallLogs() throws Exception {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("mivolix_native_prefs", MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);
        String baseUrl = prefs.getString("base_url", null);
        if (token == null || StringUtils.isBlank(token) || baseUrl == null || StringUtils.isBlank(baseUrl)
                || checkSelfPermission("android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        long since = prefs.getLong("last_call_log_sync_ts", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        JSONArray suffixes = new JSONArray(prefs.getString("whitelist_suffixes_json", "[]"));
        int attemptId = prefs.getInt("active_call_attempt_id", 0);
        long attemptSince = prefs.getLong("active_call_set_ts", Long.MAX_VALUE);
        JSONArray logs = new JSONArray();
        long newest = since;
        String[] projection = {"number", "type", "date", "duration", "subscription_id"};
        try (Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, "date > ?", new String[]{String.valueOf(since)}, "date ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.isNull(0) ? "" : cursor.getString(0);
                if (suffixes.length() > 0 && !endsWithSuffix(number.replaceAll("[^0-9]", ""), suffixes)) {
                    continue;
                }
                long date = cursor.getLong(2);
                JSONObject row = new JSONObject().put("phone_number", number).put("call_type", cursor.getInt(1))
                        .put("call_timestamp", date).put("duration_seconds", cursor.getInt(3))
                        .put("sim_id", cursor.isNull(4) ? "" : cursor.getString(4));
                if (attemptId > 0 && date >= attemptSince) {
                    row.put("call_attempt_id", attemptId);
                }
                logs.put(row);
                newest = Math.max(newest, date);
            }
        }
        if (logs.length() == 0) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/v1/calls/sync-logs").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
            try (OutputStream output = connection.getOutputStream()) {
                output.write(new JSONObject().put("logs", logs).toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            Log.i("CallLogSyncJobService", "Synced " + logs.length() + " call log rows, status " + status);
            if (status >= 200 && status < 300) {
                prefs.edit().putLong("last_call_log_sync_ts", newest).apply();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean endsWithSuffix(String digits, JSONArray suffixes) {
        for (int index = 0; index < suffixes.length(); index++) {
            if (digits.endsWith(suffixes.optString(index))) {
                return true;
            }
        }
        return false;
    }
}
