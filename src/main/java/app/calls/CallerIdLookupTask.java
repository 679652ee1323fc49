/*
 * Looks up an incoming or missed caller's number on the CRM server and shows the outcome as a
 * notification and, for incoming calls, a floating card. The class serves two steps selected by
 * mode. A mode-0 task holds the number, performs the blocking HTTP lookup and always builds a
 * LookupResult. It then posts a mode-1 task carrying that result to service.handler, which does
 * the notification and view work on the handler's thread. The token and server address are read
 * from the "mivolix_native_prefs" shared preferences.
 */
package app.calls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.callingcrm.flutter_companion.CallerIdOverlayService;

import collections.ListJoiner;

import io.IoUtils;

import text.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class CallerIdLookupTask implements Runnable {

    /**
     * 0 selects the lookup step and any other value the display step; it also decides how payload
     * is cast in run.
     */
    public final int mode;
    public final CallerIdOverlayService service;
    public final boolean missed;
    /**
     * A String phone number in mode 0 and a LookupResult in mode 1; a mismatch fails with
     * ClassCastException in run.
     */
    public final Object payload;

    /**
     * Starts the lookup step. It must run off the main thread, because Android rejects network I/O
     * there.
     */
    public CallerIdLookupTask(CallerIdOverlayService service, String phone, boolean missed) {
        mode = 0;
        this.service = service;
        payload = phone;
        this.missed = missed;
    }

    /**
     * Built by the lookup step to carry its result to the display step; missed is passed through
     * unchanged.
     */
    public CallerIdLookupTask(boolean missed, CallerIdOverlayService service, LookupResult payload) {
        this.mode = 1;
        this.missed = missed;
        this.service = service;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    String phone = (String) this.payload;
                    String token = this.service.getApplicationContext().getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE)
                            .getString("auth_token", null);
                    LookupResult result;
                    // Without a non-blank saved token, no request is made and the card shows a
                    // sign-in prompt with the number as the name.
                    if (token != null && !StringUtils.isBlank(token)) {
                        String savedBaseUrl = this.service.getApplicationContext().getSharedPreferences("mivolix_native_prefs", Context.MODE_PRIVATE)
                                .getString("base_url", null);
                        // Uses a built-in address when no base_url has been saved.
                        String baseUrl = savedBaseUrl == null ? "https://crm.example" : savedBaseUrl;
                        result = null;
                        HttpURLConnection connection = null;
                        try {
                            // URL-encoding keeps a leading "+" as %2B instead of it being read as
                            // a space.
                            String encodedPhone = URLEncoder.encode(phone, "UTF-8");
                            URLConnection urlConnection = new URL(baseUrl + "/api/v1/calls/lookup-lead?phone=" + encodedPhone).openConnection();
                            connection = (HttpURLConnection) urlConnection;
                            connection.setRequestMethod("GET");
                            // Connect and read are each capped at 4 seconds, so a stalled server
                            // ends in the unknown-caller result within about 8 seconds.
                            connection.setConnectTimeout(4000);
                            connection.setReadTimeout(4000);
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
                            // Any status other than 200 leaves result null and leads to the
                            // unknown-caller card.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                String body;
                                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                                    body = IoUtils.readText(reader);
                                }
                                JSONObject response = new JSONObject(body);
                                // Only "found": true with a non-null "data" object counts as a
                                // match.
                                if (response.optBoolean("found", false) && response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    String fullName = data.isNull("full_name") ? phone : data.optString("full_name", phone);
                                    // A JSON null or blank full_name is replaced by the number,
                                    // just like a missing one; a null field below counts as missing
                                    // too, since optString would turn it into "null".
                                    if (StringUtils.isBlank(fullName)) {
                                        fullName = phone;
                                    }
                                    String company = data.isNull("company") ? "" : data.optString("company", "");
                                    String status = data.isNull("status") ? "contacted" : data.optString("status", "contacted");
                                    // Shows the status in upper case with underscores as spaces,
                                    // so "follow_up" becomes "FOLLOW UP"; a missing status shows
                                    // "CONTACTED".
                                    String stage = status.toUpperCase(Locale.ROOT).replace("_", " ");
                                    int totalCalls = data.optInt("total_calls", 0);
                                    String lastCalledAt = data.isNull("last_called_at") ? "" : data.optString("last_called_at", "");
                                    // The detail line is built in fixed order: company if set, the
                                    // stage always, the call count only when above zero, and the
                                    // last-call time if set. For example, status "new",
                                    // total_calls 3 and no company give "Stage: NEW • 3 prev
                                    // calls".
                                    ArrayList parts = new ArrayList();
                                    if (!StringUtils.isBlank(company)) {
                                        parts.add(company);
                                    }
                                    parts.add("Stage: ".concat(stage));
                                    if (totalCalls > 0) {
                                        parts.add(totalCalls + " prev calls");
                                    }
                                    if (!StringUtils.isBlank(lastCalledAt)) {
                                        parts.add("Last: ".concat(lastCalledAt));
                                    }
                                    result = new LookupResult(fullName, phone, stage,
                                            ListJoiner.joinToString(parts, " \u2022 "), true);
                                }
                            }
                        } catch (Exception ignored) {
                            // Lookup failures fall back to the unknown-caller result below
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        // Reached after a non-match, a non-200 reply or any exception, so a
                        // signed-in user always gets a result.
                        if (result == null) {
                            result = new LookupResult("Unknown Caller", phone, "Not in CRM",
                                    phone.concat(" \u2022 Not yet saved in CRM leads"), false);
                        }
                    } else {
                        result = new LookupResult(phone, phone, "CRM Offline", "Sign in to ACME CRM to identify callers.", false);
                    }
                    // Posts the display step to service.handler so the notification and view work
                    // leave the lookup thread.
                    this.service.handler.post(new CallerIdLookupTask(this.missed, this.service, result));
                    return;
                }
            default:
                {
                    LookupResult result = (LookupResult) this.payload;
                    String leadName = result.name;
                    String leadPhone = result.phone;
                    String leadStage = result.stage;
                    String leadDetail = result.detail;
                    boolean leadFound = result.found;

                    // A missed call only gets notification 8846, and the service then stops
                    // itself; no card is built.
                    if (this.missed) {
                        this.service.showNotification(8846, "Missed Call: ".concat(leadName), leadDetail, false);
                        this.service.stopSelf();
                    } else {
                        // Incoming call: notify and show the overlay card
                        this.service.showNotification(8845, "Incoming CRM Call: ".concat(leadName), leadDetail, true);
                        // Without overlay permission, an incoming call still gets notification
                        // 8845 but no card.
                        if (Settings.canDrawOverlays(this.service)) {
                            // Clearing any earlier card first keeps back-to-back calls from
                            // stacking two overlays.
                            this.service.removeOverlay();
                            ViewManager wm = this.service.windowManager;
                            if (wm != null) {
                                // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26;
                                // older releases use TYPE_PHONE.
                                int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE;
                                // Not focusable, so key input stays with the app underneath. It is
                                // also shown over the lock screen with the screen turned on, so a
                                // locked phone still displays the card.
                                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                                // Full width and wrapped height; with top gravity and y 90, the
                                // card sits 90 px below the top edge.
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType, flags, PixelFormat.TRANSLUCENT);
                                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                params.y = 90;

                                LinearLayout card = new LinearLayout(this.service);
                                card.setOrientation(LinearLayout.VERTICAL);
                                card.setPadding(36, 28, 36, 28);

                                GradientDrawable bg = new GradientDrawable();
                                bg.setColor(Color.parseColor("#0F172A"));
                                bg.setCornerRadius(28f);
                                // The border and badge colours differ between a matched lead and
                                // an unknown number.
                                bg.setStroke(3, Color.parseColor(leadFound ? "#10B981" : "#38BDF8"));
                                card.setBackground(bg);

                                LinearLayout header = new LinearLayout(this.service);
                                header.setOrientation(LinearLayout.HORIZONTAL);
                                header.setGravity(Gravity.CENTER_VERTICAL);

                                TextView badge = new TextView(this.service);
                                badge.setText(leadFound ? "ACME CRM LEAD \u2022 ".concat(leadStage) : "ACME CALLER ID \u2022 NEW NUMBER");
                                badge.setTextSize(11f);
                                badge.setTypeface(null, android.graphics.Typeface.BOLD);
                                badge.setTextColor(Color.parseColor(leadFound ? "#34D399" : "#38BDF8"));
                                // Zero width with weight 1 lets the badge fill all the space left
                                // of the close button.
                                badge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                                TextView closeBtn = new TextView(this.service);
                                closeBtn.setText("\u2715");
                                closeBtn.setTextSize(16f);
                                closeBtn.setTypeface(null, android.graphics.Typeface.BOLD);
                                closeBtn.setTextColor(Color.parseColor("#94A3B8"));
                                closeBtn.setPadding(16, 4, 4, 4);
                                // The close button gets listener mode 0 and the whole card gets
                                // mode 1.
                                closeBtn.setOnClickListener(new OverlayClickListener(this.service, 0));

                                header.addView(badge);
                                header.addView(closeBtn);

                                TextView nameText = new TextView(this.service);
                                nameText.setText(leadName);
                                nameText.setTextSize(18f);
                                nameText.setTypeface(null, android.graphics.Typeface.BOLD);
                                nameText.setTextColor(Color.WHITE);
                                nameText.setPadding(0, 8, 0, 2);

                                TextView phoneText = new TextView(this.service);
                                phoneText.setText(leadPhone);
                                phoneText.setTextSize(14f);
                                phoneText.setTextColor(Color.parseColor("#CBD5E1"));

                                TextView detailText = new TextView(this.service);
                                detailText.setText(leadDetail);
                                detailText.setTextSize(12f);
                                detailText.setTextColor(Color.parseColor("#94A3B8"));
                                detailText.setPadding(0, 8, 0, 0);

                                card.addView(header);
                                card.addView(nameText);
                                card.addView(phoneText);
                                card.addView(detailText);

                                card.setOnClickListener(new OverlayClickListener(this.service, 1));

                                // The outer wrapper adds 24 px side margins because the window
                                // itself spans the full width.
                                LinearLayout outer = new LinearLayout(this.service);
                                outer.setPadding(24, 0, 24, 0);
                                outer.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                // overlayView is set and the timer scheduled only when addView
                                // succeeds; a rejected window is dropped silently.
                                try {
                                    wm.addView(outer, params);
                                    this.service.overlayView = outer;
                                    // Posts a DeferredRunnable for the service, to remove the card
                                    // 25 seconds after it appears.
                                    this.service.handler.postDelayed(new DeferredRunnable(this.service), 25000L);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    return;
                }
        }
    }
}
