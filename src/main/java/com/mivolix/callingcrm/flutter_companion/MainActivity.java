/*
 * Acts as the native end of a method-channel bridge. handleMethodCall reads a method name from the
 * call and routes it to telephony, SMS, messaging, permission, alarm, notification, audio playback
 * or recording-lookup work, then answers through the result it was given. Two requests finish
 * later. The audio picker parks its result in pendingResult for onActivityResult, and the
 * permission request parks its result in pendingPermissionResult for onRequestPermissionsResult;
 * each handler answers once and clears the field. updateCallState keeps call-state transitions
 * in PhoneStateReceiver's static fields, and the lifecycle methods keep the window awake over the
 * lock screen and release the player and telephony listeners on destroy.
 */
package com.mivolix.callingcrm.flutter_companion;

import app.telephony.CompanionHelper;

import android.app.KeyguardManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodChannel;
import bridge.DartSide;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;


import collections.ListJoiner;
import collections.MapBuilder;

import calls.CallStateCallback;
import calls.LegacyCallStateListener;
import app.calls.NotificationChannels;
import calls.PlaybackCompletionListener;
import app.calls.RecordingFinder;
import calls.UiActionRunnable;
import app.calls.WakeupHelper;
import app.calls.ModifiedComparator;

import telecom.TelecomHelper;

import text.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the state that outlives a single method call: the two parked replies, the telephony
 * listener objects that onDestroy unregisters, and the one MediaPlayer shared by the playback
 * methods.
 */
public final class MainActivity extends FlutterActivity {
    public static MethodChannel channel;
    /**
     * Set only when requestAllPermissions finds at least one permission missing.
     * onRequestPermissionsResult answers it once and then sets it to null. A second request made
     * before the first answer replaces the stored reply.
     */
    public MethodChannel.Result pendingPermissionResult;
    /**
     * Set by pickAudioFile just before the chooser starts. onActivityResult answers it only for
     * request code 9183 and then sets it to null.
     */
    public MethodChannel.Result pendingResult;
    /**
     * Read only in onDestroy, where it is the manager that the listener below is removed from; a
     * null manager skips the removal.
     */
    public TelephonyManager telephonyManager;
    /**
     * onDestroy uses this callback on SDK 31 and above and the legacy listener below that version,
     * so only the field matching the running version is ever unregistered.
     */
    public CallStateCallback telephonyCallback;
    public LegacyCallStateListener legacyPhoneListener;
    /**
     * The player started by playAudioFile, or null when nothing is loaded. stopAudioPlayback stops
     * it, releases it and sets the field back to null.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Reacts only to the idle and off-hook states; any other value just overwrites
     * PhoneStateReceiver.lastCallState. The old state is read before the overwrite so that idle
     * arriving after ringing or off-hook, or after wasOffHook was set, counts as the end of a
     * call. Idle with none of those before it returns without doing anything.
     */
    public static final void updateCallState(MainActivity activity, int newState) {
        int oldState = PhoneStateReceiver.lastCallState;
        PhoneStateReceiver.lastCallState = newState;
        // Example: off-hook then idle run the teardown once. A second idle then finds oldState idle
        // and wasOffHook false, so it returns without repeating the teardown.
        if (newState == TelephonyManager.CALL_STATE_IDLE) {
            if (PhoneStateReceiver.wasOffHook || oldState == TelephonyManager.CALL_STATE_OFFHOOK || oldState == TelephonyManager.CALL_STATE_RINGING) {
                // wasOffHook is cleared before the teardown so that the next idle state does not
                // end the same call a second time.
                PhoneStateReceiver.wasOffHook = false;
                CompanionHelper.stopCallForeground(activity);
                CompanionHelper.disconnectActiveCall();
                // Posts UiActionRunnable with argument 1 on the main thread; the off-hook path
                // below posts it with argument 0.
                activity.runOnUiThread(new UiActionRunnable(1));
                return;
            }
            return;
        }
        if (newState != TelephonyManager.CALL_STATE_OFFHOOK) {
            return;
        }
        PhoneStateReceiver.wasOffHook = true;
        activity.runOnUiThread(new UiActionRunnable(0));
    }

    /**
     * Dispatches on call.method as a method name. The switch first compares String.hashCode, and
     * equals() then confirms the name, so a different name with the same hash breaks out to
     * result.notImplemented() like any unknown name. Arguments are fetched with call.argument and
     * cast directly, and most of these casts sit outside the try blocks. Every branch answers
     * result exactly once before returning, except pickAudioFile and requestAllPermissions with
     * missing permissions, which park result for a later callback.
     */
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        switch (method.hashCode()) {
            case -2062844854:
                if (method.equals("startStandbyService")) {
                    CompanionHelper.startStandby(activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -1758178028:
                if (method.equals("getSimSlots")) {
                    try {
                        result.success(activity.listSimSlots());
                        return;
                    } catch (Exception e) {
                        result.error("SIM_ERROR", e.getLocalizedMessage(), null);
                        return;
                    }
                }
                break;
            case -1607757351:
                if (method.equals("endCall")) {
                    try {
                        // Clears the helper's own record of the active call before any
                        // system-level hang-up is tried, so the helper's state is reset even if
                        // every step below fails.
                        CompanionHelper.disconnectActiveCall();
                        // Every hang-up strategy below runs in turn; each one ignores its own failure
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Uses TelecomHelper only when ANSWER_PHONE_CALLS is granted. A missing
                            // manager or a failed check skips this step.
                            try {
                                Object systemService = activity.getSystemService("telecom");
                                TelecomManager telecomManager = systemService instanceof TelecomManager ? (TelecomManager) systemService : null;
                                if (telecomManager != null
                                        && CompanionHelper.checkSelfPermission(activity, "android.permission.ANSWER_PHONE_CALLS") == PackageManager.PERMISSION_GRANTED) {
                                    TelecomHelper.endCall(telecomManager);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Calls the hidden getITelephony method on the TelephonyManager class
                        // through reflection, then calls endCall on the object it returns. Each
                        // step is guarded against null, and any reflective exception ends in the
                        // empty catch.
                        try {
                            Object systemService = activity.getSystemService("phone");
                            TelephonyManager telephonyManager = systemService instanceof TelephonyManager ? (TelephonyManager) systemService : null;
                            Method getITelephony = telephonyManager != null ? telephonyManager.getClass().getDeclaredMethod("getITelephony", new Class[0]) : null;
                            if (getITelephony != null) {
                                getITelephony.setAccessible(true);
                            }
                            Object telephonyService = getITelephony != null ? getITelephony.invoke(telephonyManager, new Object[0]) : null;
                            Method endCallMethod = telephonyService != null ? telephonyService.getClass().getDeclaredMethod("endCall", new Class[0]) : null;
                            if (endCallMethod != null) {
                                endCallMethod.setAccessible(true);
                            }
                            if (endCallMethod != null) {
                                endCallMethod.invoke(telephonyService, new Object[0]);
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // Starts the input shell command with a key event. The process is
                            // never waited on, so whether it worked is not known here; its pipes
                            // are closed at once so that no descriptor stays open.
                            Process keyProcess = Runtime.getRuntime().exec(new String[]{"input", "keyevent", "6"});
                            keyProcess.getOutputStream().close();
                            keyProcess.getInputStream().close();
                            keyProcess.getErrorStream().close();
                        } catch (Exception ignored) {
                        }
                        try {
                            // Sends a pair of media key events, down and then up, both for the
                            // end-call key, through the audio service.
                            Object systemService = activity.getSystemService("audio");
                            AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
                            KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL);
                            KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENDCALL);
                            if (audioManager != null) {
                                audioManager.dispatchMediaKeyEvent(keyDown);
                            }
                            if (audioManager != null) {
                                audioManager.dispatchMediaKeyEvent(keyUp);
                            }
                        } catch (Exception ignored) {
                        }
                        // Sends the same down-and-up pair with the headset-hook key instead.
                        try {
                            Object systemService = activity.getSystemService("audio");
                            AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
                            KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                            KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                            if (audioManager != null) {
                                audioManager.dispatchMediaKeyEvent(keyDown);
                            }
                            if (audioManager != null) {
                                audioManager.dispatchMediaKeyEvent(keyUp);
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // Sends MEDIA_BUTTON ordered broadcasts that carry the key events in
                            // the same down-then-up order.
                            Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
                            intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
                            activity.sendOrderedBroadcast(intent, null);
                            Intent keyUpIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                            keyUpIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENDCALL));
                            activity.sendOrderedBroadcast(keyUpIntent, null);
                        } catch (Exception ignored) {
                        }
                        try {
                            // Sends two plain broadcasts by action name only; nothing here checks
                            // whether any receiver handled them.
                            activity.sendBroadcast(new Intent("android.intent.action.CALL_DISCONNECT"));
                            activity.sendBroadcast(new Intent("com.android.phone.END_CALL"));
                        } catch (Exception ignored) {
                        }
                        // On API 28 and above, calls showInCallScreen(false) as the final step of
                        // the sequence.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            try {
                                Object systemService = activity.getSystemService("telecom");
                                TelecomManager telecomManager = systemService instanceof TelecomManager ? (TelecomManager) systemService : null;
                                if (telecomManager != null) {
                                    telecomManager.showInCallScreen(false);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // The foreground teardown runs whatever the steps above did. TRUE is
                        // returned unless something outside the inner try blocks throws, so TRUE
                        // does not confirm that the call ended.
                        CompanionHelper.stopCallForeground(activity);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        CompanionHelper.stopCallForeground(activity);
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case -1592876876:
                if (method.equals("isDefaultDialer")) {
                    Object systemService = activity.getSystemService("telecom");
                    TelecomManager telecomManager = systemService instanceof TelecomManager ? (TelecomManager) systemService : null;
                    // Objects.equals compares the system default dialer package with this app's package. If
                    // the telecom service is missing, null is passed as the first value.
                    result.success(Boolean.valueOf(Objects.equals(telecomManager != null ? telecomManager.getDefaultDialerPackage() : null, activity.getPackageName())));
                    return;
                }
                break;
            case -1588355216:
                if (method.equals("requestOverlayPermission")) {
                    // Opens the overlay settings screen only when overlays are not yet allowed.
                    // The reply is TRUE either way, so it says the request was handled, not that
                    // the user granted it; canDrawOverlays reports the actual state.
                    if (!Settings.canDrawOverlays(activity)) {
                        Intent overlayIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
                        overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(overlayIntent);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -1527633182:
                if (method.equals("drainMissedCalls")) {
                    // Passes whatever CompanionHelper.takeMissedCalls returns straight back as the
                    // reply.
                    result.success(CompanionHelper.takeMissedCalls(activity));
                    return;
                }
                break;
            case -1457630206:
                if (method.equals("saveNativeSession")) {
                    // A null token or baseUrl becomes an empty string. userName and
                    // whitelistPhones are passed on as they are and may be null.
                    String token = (String) call.argument("token");
                    if (token == null) {
                        token = "";
                    }
                    String baseUrl = (String) call.argument("baseUrl");
                    if (baseUrl == null) {
                        baseUrl = "";
                    }
                    String userName = (String) call.argument("userName");
                    List whitelistPhones = (List) call.argument("whitelistPhones");
                    // The config is saved and the periodic call-log sync is scheduled only when
                    // StringUtils.isBlank returns false for both token and baseUrl. The reply is TRUE whether or
                    // not anything was saved.
                    if (!StringUtils.isBlank(token) && !StringUtils.isBlank(baseUrl)) {
                        CompanionHelper.saveNativeConfig(activity, token, baseUrl, userName, whitelistPhones);
                        CompanionHelper.schedulePeriodicCallLogSync(activity);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -1449451709:
                if (method.equals("startCallForeground")) {
                    String phoneNumber = (String) call.argument("phoneNumber");
                    if (phoneNumber == null) {
                        phoneNumber = "";
                    }
                    // A missing lead name falls back to the fixed label here, the same default
                    // dialNumber uses.
                    String leadName = (String) call.argument("leadName");
                    if (leadName == null) {
                        leadName = "CRM Contact";
                    }
                    CompanionHelper.startCallForeground(activity, phoneNumber, leadName);
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -1292476591:
                if (method.equals("pickAudioFile")) {
                    try {
                        // The chooser asks for audio types plus ogg and 3gpp MIME types, so
                        // recordings that report as video/3gpp can still be picked.
                        Intent pickIntent = new Intent("android.intent.action.GET_CONTENT");
                        pickIntent.setType("audio/*");
                        pickIntent.addCategory("android.intent.category.OPENABLE");
                        pickIntent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"audio/*", "application/ogg", "application/x-ogg", "video/3gpp"});
                        Intent createChooser = Intent.createChooser(pickIntent, "Select Call Recording");
                        // The reply must be stored before the chooser starts, because
                        // onActivityResult may run as soon as the picker returns. Request code
                        // 9183 must match the check in onActivityResult.
                        activity.pendingResult = result;
                        activity.startActivityForResult(createChooser, 9183);
                        return;
                    } catch (Exception e) {
                        result.error("PICKER_ERROR", e.getLocalizedMessage(), null);
                        return;
                    }
                }
                break;
            case -1115453702:
                if (method.equals("sendWhatsAppBusiness")) {
                    String rawPhone = (String) call.argument("phoneNumber");
                    String phone = rawPhone != null ? rawPhone.trim() : null;
                    if (phone == null) {
                        phone = "";
                    }
                    String message = (String) call.argument("message");
                    if (message == null) {
                        message = "";
                    }
                    // Every non-digit is removed. "+91 98765-43210" becomes "919876543210" (12
                    // digits, so no prefix is added), while "98765 43210" becomes "9876543210" and
                    // then gets "91" in front of it.
                    String digits = Pattern.compile("\\D").matcher(phone).replaceAll("");
                    // A bare 10-digit number gets the 91 country code
                    if (digits.length() == 10) {
                        digits = "91".concat(digits);
                    }
                    // When no digits are left, the reply is launched FALSE with an empty package
                    // and nothing is started.
                    if (StringUtils.isBlank(digits)) {
                        result.success(MapBuilder.mapOf(CompanionHelper.toPair("launched", Boolean.FALSE), CompanionHelper.toPair("package", "")));
                        return;
                    }
                    String startedPackage;
                    // getPackageInfo throws when a package is not installed. That makes the first
                    // package name preferred and the second the fallback; when neither is
                    // installed, startedPackage stays null.
                    try {
                        activity.getPackageManager().getPackageInfo("com.whatsapp.w4b", 0);
                        startedPackage = "com.whatsapp.w4b";
                    } catch (Exception e) {
                        try {
                            activity.getPackageManager().getPackageInfo("com.whatsapp", 0);
                            startedPackage = "com.whatsapp";
                        } catch (Exception e2) {
                            startedPackage = null;
                        }
                    }
                    try {
                        // Only the message needs Uri.encode, because digits holds nothing but
                        // digit characters. With no package set, the system resolves the link
                        // itself, and the reply then reports "browser".
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://api.whatsapp.com/send?phone=" + digits + "&text=" + Uri.encode(message)));
                        if (startedPackage != null) {
                            viewIntent.setPackage(startedPackage);
                        }
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(viewIntent);
                        result.success(MapBuilder.mapOf(CompanionHelper.toPair("launched", Boolean.TRUE), CompanionHelper.toPair("package", startedPackage == null ? "browser" : startedPackage)));
                        return;
                    } catch (Exception e) {
                        result.success(MapBuilder.mapOf(CompanionHelper.toPair("launched", Boolean.FALSE), CompanionHelper.toPair("package", "")));
                        return;
                    }
                }
                break;
            case -1066130482:
                if (method.equals("isCallActive")) {
                    Object systemService = activity.getSystemService("phone");
                    TelephonyManager telephonyManager = systemService instanceof TelephonyManager ? (TelephonyManager) systemService : null;
                    boolean active;
                    // Three sources are checked in order, and the first positive one wins: the
                    // system call state being off-hook, the helper's standby flag, and then whether
                    // the helper holds an active call.
                    if (telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                        active = true;
                    } else if (CompanionHelper.isCallStandbyActive()) {
                        active = true;
                    } else {
                        active = CompanionHelper.getActiveCall() != null;
                    }
                    result.success(Boolean.valueOf(active));
                    return;
                }
                break;
            case -917901449:
                if (method.equals("canDrawOverlays")) {
                    result.success(Boolean.valueOf(Settings.canDrawOverlays(activity)));
                    return;
                }
                break;
            case -902221086:
                if (method.equals("setActiveCallAttemptId")) {
                    Integer callAttemptId = (Integer) call.argument("callAttemptId");
                    int attemptId = callAttemptId != null ? callAttemptId.intValue() : 0;
                    // A positive id is stored together with the time it was set. A zero, negative
                    // or missing id removes both keys together, so the id and its timestamp are
                    // never left apart.
                    if (attemptId > 0) {
                        activity.getApplicationContext().getSharedPreferences("mivolix_native_prefs", MODE_PRIVATE).edit()
                                .putInt("active_call_attempt_id", attemptId)
                                .putLong("active_call_set_ts", System.currentTimeMillis()).apply();
                    } else {
                        activity.getApplicationContext().getSharedPreferences("mivolix_native_prefs", MODE_PRIVATE).edit()
                                .remove("active_call_attempt_id").remove("active_call_set_ts").apply();
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -755433976:
                if (method.equals("sendDirectSms")) {
                    String rawPhone = (String) call.argument("phoneNumber");
                    String phone = rawPhone != null ? rawPhone.trim() : null;
                    if (phone == null) {
                        phone = "";
                    }
                    String message = (String) call.argument("message");
                    if (message == null) {
                        message = "";
                    }
                    // StringUtils.isBlank is applied to the phone and the message; if either check passes, the
                    // reply is mode "invalid" and nothing is sent.
                    if (StringUtils.isBlank(phone) || StringUtils.isBlank(message)) {
                        result.success(MapBuilder.mapOf(CompanionHelper.toPair("sent", Boolean.FALSE), CompanionHelper.toPair("mode", "invalid")));
                        return;
                    }
                    // Keeps only digits and plus signs, so "+91 98765-43210" becomes
                    // "+919876543210". Unlike the messaging branch, no country code is added here.
                    String destination = Pattern.compile("[^0-9+]").matcher(phone).replaceAll("");
                    // Send straight from the SIM when allowed, otherwise fall back to the SMS composer
                    if (CompanionHelper.checkSelfPermission(activity, "android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED) {
                        try {
                            // On SDK 31 and above the manager comes from getSystemService; below
                            // that SmsManager.getDefault is used. A null manager falls through to
                            // the composer.
                            SmsManager smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? activity.getSystemService(SmsManager.class) : SmsManager.getDefault();
                            if (smsManager != null) {
                                // divideMessage splits the text into pieces that fit one SMS each.
                                // More than one piece is sent as a multipart message.
                                ArrayList<String> parts = smsManager.divideMessage(message);
                                if (parts.size() > 1) {
                                    smsManager.sendMultipartTextMessage(destination, null, parts, null, null);
                                } else {
                                    smsManager.sendTextMessage(destination, null, message, null, null);
                                }
                                // No sent or delivery intents are passed, so "sent" TRUE here only
                                // means the text was handed to SmsManager, not that it was
                                // delivered.
                                result.success(MapBuilder.mapOf(CompanionHelper.toPair("sent", Boolean.TRUE), CompanionHelper.toPair("mode", "direct_sim")));
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        // The composer path reports "sent" TRUE once the composer activity starts,
                        // even though the user still has to send the message.
                        Intent smsIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:".concat(destination)));
                        smsIntent.putExtra("sms_body", message);
                        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(smsIntent);
                        result.success(MapBuilder.mapOf(CompanionHelper.toPair("sent", Boolean.TRUE), CompanionHelper.toPair("mode", "composer")));
                        return;
                    } catch (Exception e) {
                        result.success(MapBuilder.mapOf(CompanionHelper.toPair("sent", Boolean.FALSE), CompanionHelper.toPair("mode", "failed")));
                        return;
                    }
                }
                break;
            case -692196588:
                if (method.equals("triggerImmediateSync")) {
                    // Passes 150L as the helper's delay argument and answers TRUE without waiting
                    // for the sync.
                    CompanionHelper.scheduleImmediateCallLogSync(activity, 150L);
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -262379665:
                if (method.equals("requestDefaultDialer")) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Object systemService = activity.getSystemService("role");
                            RoleManager roleManager = systemService instanceof RoleManager ? (RoleManager) systemService : null;
                            // On API 29 and above, the role request intent is launched when the
                            // dialer role is available. Otherwise control
                            // drops to the legacy change-dialer intent.
                            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                                Intent roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                                activity.startActivity(roleIntent);
                                result.success(Boolean.TRUE);
                                return;
                            }
                        }
                        // The legacy path names this app's package in the extra. TRUE means a
                        // screen was launched, not that this app became the default dialer.
                        Intent dialerIntent = new Intent("android.telecom.action.CHANGE_DEFAULT_DIALER");
                        dialerIntent.putExtra("android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME", activity.getPackageName());
                        activity.startActivity(dialerIntent);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case -202063268:
                if (method.equals("checkPermissions")) {
                    // Each flag is true when its check returns PERMISSION_GRANTED.
                    boolean callPhone = CompanionHelper.checkSelfPermission(activity, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
                    boolean readCallLog = CompanionHelper.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
                    boolean readPhoneState = CompanionHelper.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
                    boolean answerPhoneCalls = CompanionHelper.checkSelfPermission(activity, "android.permission.ANSWER_PHONE_CALLS") == PackageManager.PERMISSION_GRANTED;
                    boolean sendSms = CompanionHelper.checkSelfPermission(activity, "android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED;
                    HashMap<String, Object> permissions = new HashMap<>();
                    permissions.put("call_phone", callPhone);
                    permissions.put("read_call_log", readCallLog);
                    permissions.put("read_phone_state", readPhoneState);
                    permissions.put("answer_phone_calls", answerPhoneCalls);
                    permissions.put("send_sms", sendSms);
                    // all_granted leaves out send_sms, so a device without SMS permission can
                    // still report all_granted TRUE.
                    permissions.put("all_granted", callPhone && readCallLog && readPhoneState && answerPhoneCalls);
                    result.success(permissions);
                    return;
                }
                break;
            case -62514786:
                if (method.equals("playAudioFile")) {
                    String filePath = (String) call.argument("filePath");
                    if (filePath == null) {
                        filePath = "";
                    }
                    // StringUtils.isBlank is applied to the path, and the file must exist. If either condition
                    // fails, the reply is FALSE and the player that is already running is left
                    // alone.
                    if (StringUtils.isBlank(filePath) || !new File(filePath).exists()) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    try {
                        // Any earlier player is stopped and released first, so at most one player
                        // is ever held in mediaPlayer.
                        activity.stopAudioPlayback();
                        MediaPlayer player = new MediaPlayer();
                        // The field is set before loading, so on failure the catch below
                        // releases the new player.
                        activity.mediaPlayer = player;
                        player.setDataSource(filePath);
                        player.setOnCompletionListener(new PlaybackCompletionListener(activity));
                        // prepare() loads the file synchronously on the calling thread before
                        // start() begins playback.
                        player.prepare();
                        player.start();
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        activity.stopAudioPlayback();
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case 166973400:
                if (method.equals("sleepOrMinimize")) {
                    try {
                        // Clears FLAG_KEEP_SCREEN_ON, which onCreate and onResume add, so the screen
                        // may sleep, and moves the app's task back; it answers FALSE only if
                        // either call throws.
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        activity.moveTaskToBack(true);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case 247254351:
                if (method.equals("wakeUpPhone")) {
                    try {
                        Object systemService = activity.getSystemService("power");
                        PowerManager powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
                        // The wake lock is taken with a timed acquire, so it is released by itself
                        // after 7000 ms and needs no matching release call.
                        PowerManager.WakeLock wakeLock = powerManager != null ? powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Acme:IncomingDispatchWakeLock") : null;
                        if (wakeLock != null) {
                            wakeLock.acquire(7000L);
                        }
                        // API 27 and above use the WakeupHelper calls and dismiss the keyguard
                        // when its manager is available. Older versions add the matching window
                        // flags instead, the same split onCreate makes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            WakeupHelper.setShowWhenLocked(activity);
                            WakeupHelper.setTurnScreenOn(activity);
                            Object systemService10 = activity.getSystemService("keyguard");
                            KeyguardManager keyguardManager = systemService10 instanceof KeyguardManager ? (KeyguardManager) systemService10 : null;
                            if (keyguardManager != null) {
                                NotificationChannels.dismissKeyguard(keyguardManager, activity);
                            }
                        } else {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        }
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case 409907506:
                if (method.equals("clearNativeSession")) {
                    // Removes only the token, the user name and the whitelist key. The active call
                    // attempt keys written by setActiveCallAttemptId stay in place.
                    activity.getApplicationContext().getSharedPreferences("mivolix_native_prefs", MODE_PRIVATE).edit()
                            .remove("auth_token").remove("user_name").remove("whitelist_suffixes_json").apply();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 483103770:
                if (method.equals("getDeviceInfo")) {
                    String rawManufacturer = Build.MANUFACTURER;
                    // A null manufacturer or model becomes an empty string before it is
                    // trimmed.
                    String manufacturer = (rawManufacturer == null ? "" : rawManufacturer).trim();
                    String rawModel = Build.MODEL;
                    String model = (rawModel != null ? rawModel : "").trim();
                    Iterable nameParts = Arrays.asList(new String[]{manufacturer, model});
                    ArrayList nonEmptyParts = new ArrayList<>();
                    // Empty parts are dropped before joining, so a missing manufacturer does not
                    // leave a stray element in the list given to ListJoiner.joinToString.
                    for (Object part : nameParts) {
                        if (((String) part).length() > 0) {
                            nonEmptyParts.add(part);
                        }
                    }
                    String deviceName = ListJoiner.joinToString(nonEmptyParts, " ");
                    // If the joined name comes out empty, the fixed fallback name is used instead.
                    if (deviceName.length() <= 0) {
                        deviceName = "Android Companion";
                    }
                    result.success(MapBuilder.mapOf(CompanionHelper.toPair("manufacturer", manufacturer), CompanionHelper.toPair("model", model), CompanionHelper.toPair("device_name", deviceName)));
                    return;
                }
                break;
            case 699311282:
                if (method.equals("cancelCallbackAlarm")) {
                    Integer alarmId = (Integer) call.argument("alarmId");
                    // A missing alarmId defaults to 1. showLocalNotification and
                    // scheduleCallbackAlarm use the same default, so calls that leave out the id
                    // all act on id 1.
                    int id = alarmId != null ? alarmId.intValue() : 1;
                    CompanionHelper.cancelReminderAlarm(activity, id);
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 826479225:
                if (method.equals("showLocalNotification")) {
                    Integer notificationId = (Integer) call.argument("id");
                    int id = notificationId != null ? notificationId.intValue() : 1;
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "Acme Call Desk";
                    }
                    String body = (String) call.argument("body");
                    if (body == null) {
                        body = "";
                    }
                    CompanionHelper.showReminderNotification(activity, id, title, body);
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 1298655210:
                if (method.equals("stopStandbyService")) {
                    // The stop request calls stopAllCallService, not a standby-only stop.
                    CompanionHelper.stopAllCallService(activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 1532304530:
                if (method.equals("requestAllPermissions")) {
                    // Builds the list of permissions whose check is not 0. POST_NOTIFICATIONS is
                    // added only on API 33 and above.
                    ArrayList<String> missing = new ArrayList<>();
                    if (CompanionHelper.checkSelfPermission(activity, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.CALL_PHONE");
                    }
                    if (CompanionHelper.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.READ_CALL_LOG");
                    }
                    if (CompanionHelper.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.READ_PHONE_STATE");
                    }
                    if (CompanionHelper.checkSelfPermission(activity, "android.permission.ANSWER_PHONE_CALLS") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.ANSWER_PHONE_CALLS");
                    }
                    if (CompanionHelper.checkSelfPermission(activity, "android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.SEND_SMS");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && CompanionHelper.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.POST_NOTIFICATIONS");
                    }
                    // When nothing is missing, the reply is TRUE at once and no system dialog is
                    // shown.
                    if (missing.isEmpty()) {
                        result.success(Boolean.TRUE);
                        return;
                    }
                    // The reply is parked before the request starts. onRequestPermissionsResult
                    // later answers with whether every requested permission was granted.
                    activity.pendingPermissionResult = result;
                    CompanionHelper.requestPermissions(activity, missing.toArray(new String[0]));
                    return;
                }
                break;
            case 1711627055:
                if (method.equals("stopAudioPlayback")) {
                    activity.stopAudioPlayback();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 1747516410:
                if (method.equals("findCallRecording")) {
                    String phoneNumber = (String) call.argument("phoneNumber");
                    if (phoneNumber == null) {
                        phoneNumber = "";
                    }
                    String leadName = (String) call.argument("leadName");
                    Long since = (Long) call.argument("sinceTimestamp");
                    // A missing sinceTimestamp becomes 0, which makes findCallRecording search the
                    // last 24 hours instead of a window around a given time.
                    long sinceTimestamp = since != null ? since.longValue() : 0L;
                    try {
                        result.success(activity.findCallRecording(phoneNumber, leadName, sinceTimestamp));
                        return;
                    } catch (Exception e) {
                        // An exception gives the same null reply as finding no recording, so the
                        // caller cannot tell the two apart.
                        result.success(null);
                        return;
                    }
                }
                break;
            case 1769198803:
                if (method.equals("getRecentRecordings")) {
                    Integer limitArg = (Integer) call.argument("limit");
                    // A missing limit defaults to 20. A failure is reported with the RECENT_ERROR
                    // code and the exception's message.
                    int limit = limitArg != null ? limitArg.intValue() : 20;
                    try {
                        result.success(RecordingFinder.recentRecordings(activity, limit));
                        return;
                    } catch (Exception e) {
                        result.error("RECENT_ERROR", e.getLocalizedMessage(), null);
                        return;
                    }
                }
                break;
            case 1905037987:
                if (method.equals("getCallLogs")) {
                    Integer limitArg = (Integer) call.argument("limit");
                    int limit = limitArg != null ? limitArg.intValue() : 20;
                    Long since = (Long) call.argument("sinceTimestamp");
                    long sinceTimestamp = since != null ? since.longValue() : 0L;
                    // READ_CALL_LOG is checked before the query, so a missing grant gives
                    // PERMISSION_DENIED instead of a provider exception.
                    if (CompanionHelper.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED) {
                        result.error("PERMISSION_DENIED", "READ_CALL_LOG permission is not granted", null);
                        return;
                    }
                    try {
                        result.success(activity.queryCallLogs(sinceTimestamp, limit));
                        return;
                    } catch (Exception e) {
                        result.error("CALL_LOG_ERROR", e.getLocalizedMessage(), null);
                        return;
                    }
                }
                break;
            case 1912048355:
                if (method.equals("stopCallForeground")) {
                    CompanionHelper.stopCallForeground(activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 1978826457:
                if (method.equals("dialNumber")) {
                    String phoneNumber = (String) call.argument("phoneNumber");
                    Boolean useDirectCallArg = (Boolean) call.argument("useDirectCall");
                    // useDirectCall defaults to true when absent. simSlot is 1-based, and null or
                    // anything at or below 0 means no SIM preference.
                    boolean useDirectCall = useDirectCallArg != null ? useDirectCallArg.booleanValue() : true;
                    String leadName = (String) call.argument("leadName");
                    if (leadName == null) {
                        leadName = "CRM Contact";
                    }
                    Integer simSlot = (Integer) call.argument("simSlot");
                    // Only null or empty input is rejected. A number made only of symbols passes
                    // this check and is cleaned to an empty tel URI below.
                    if (phoneNumber == null || phoneNumber.length() == 0) {
                        result.error("INVALID_ARGS", "Phone number is required", null);
                        return;
                    }
                    try {
                        // Keeps digits and plus signs only, so "+91 (987) 654-3210" becomes
                        // "+919876543210".
                        String dialable = Pattern.compile("[^0-9+]").matcher(phoneNumber).replaceAll("");
                        Uri telUri = Uri.fromParts("tel", dialable, null);
                        // The account is looked up before dialing. resolvePhoneAccount returns
                        // null when the slot cannot be matched, and then no account extra is
                        // added.
                        PhoneAccountHandle phoneAccount = (simSlot == null || simSlot.intValue() <= 0) ? null : activity.resolvePhoneAccount(simSlot.intValue());
                        // The call foreground is started with the cleaned number before the dial
                        // intent launches.
                        CompanionHelper.startCallForeground(activity, dialable, leadName);
                        try {
                            Object systemService = activity.getSystemService("power");
                            PowerManager powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
                            // A dial-time wake lock is taken for 3000 ms. Failing to get it does
                            // not stop the dial.
                            PowerManager.WakeLock dialWakeLock = powerManager != null ? powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Acme:DialWakeLock") : null;
                            if (dialWakeLock != null) {
                                dialWakeLock.acquire(3000L);
                            }
                        } catch (Exception ignored) {
                        }
                        String action;
                        // The call action is used only when CALL_PHONE is granted and
                        // useDirectCall is true. Every other case uses the dial action and also
                        // asks for CALL_PHONE, even when the permission is already granted and
                        // useDirectCall is false.
                        if (CompanionHelper.checkSelfPermission(activity, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED && useDirectCall) {
                            action = "android.intent.action.CALL";
                        } else {
                            CompanionHelper.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"});
                            action = "android.intent.action.DIAL";
                        }
                        Intent dialIntent = new Intent(action, telUri);
                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (Objects.equals(action, "android.intent.action.CALL")) {
                            // These two extras are added only to the call action, never to the
                            // dial action.
                            dialIntent.putExtra("com.android.phone.force.slot", true);
                            dialIntent.putExtra("Cdma_Supp", true);
                        }
                        if (phoneAccount != null) {
                            dialIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccount);
                        }
                        // Vendor-specific extras take a zero-based slot index
                        if (simSlot != null && simSlot.intValue() > 0) {
                            // Example: simSlot 2 puts 1 into each of the three slot extras.
                            dialIntent.putExtra("com.android.phone.extra.slot", simSlot.intValue() - 1);
                            dialIntent.putExtra("simSlot", simSlot.intValue() - 1);
                            dialIntent.putExtra("slot_id", simSlot.intValue() - 1);
                        }
                        activity.startActivity(dialIntent);
                        // TRUE means the intent was started; whether the call connects is not
                        // tracked here.
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.error("DIAL_ERROR", e.getLocalizedMessage(), null);
                        return;
                    }
                }
                break;
            case 2049218485:
                if (method.equals("scheduleCallbackAlarm")) {
                    Integer alarmId = (Integer) call.argument("alarmId");
                    int id = alarmId != null ? alarmId.intValue() : 1;
                    Long triggerAt = (Long) call.argument("triggerAtMillis");
                    long triggerAtMillis = triggerAt != null ? triggerAt.longValue() : 0L;
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "Scheduled CRM Callback";
                    }
                    String body = (String) call.argument("body");
                    if (body == null) {
                        body = "Callback reminder is due.";
                    }
                    // A trigger time that is missing (0) or already past skips the scheduling, yet
                    // the reply is still TRUE.
                    if (triggerAtMillis > System.currentTimeMillis()) {
                        CompanionHelper.scheduleReminderAlarm(activity, id, triggerAtMillis, title, body);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
        }
        // Reached for unknown method names and for names whose hash matches a case label but whose
        // text does not.
        result.notImplemented();
    }

    /**
     * The start: the Flutter host hands over Dart's messenger while the activity is created. The
     * channel routes every Dart call to handleMethodCall, the telephony listener matching the SDK
     * is registered (onDestroy unregisters it), and CompanionInCallService's listeners pass the
     * held call's state on to Dart.
     */
    @Override
    public void configureFlutterEngine(DartSide messenger) {
        channel = new MethodChannel(messenger, "com.mivolix.callingcrm/companion");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        CompanionInCallService.callActiveListener = active -> channel.invokeMethod("onNativeCallStateChanged",
                MapBuilder.mapOf(CompanionHelper.toPair("isActive", active), CompanionHelper.toPair("state", active ? "OFFHOOK" : "IDLE")), null);
        CompanionInCallService.callStateListener = (state, connectTimeMillis) -> channel.invokeMethod("onTelecomStateChanged",
                MapBuilder.mapOf(CompanionHelper.toPair("state", state), CompanionHelper.toPair("isActive", state == Call.STATE_ACTIVE),
                        CompanionHelper.toPair("connectTimeMillis", connectTimeMillis)), null);
        try {
            telephonyManager = (TelephonyManager) getSystemService("phone");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = new CallStateCallback(this);
                telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
            } else {
                legacyPhoneListener = new LegacyCallStateListener(this);
                telephonyManager.listen(legacyPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error registering call state listener: " + e.getMessage());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                WakeupHelper.setShowWhenLocked(this);
                WakeupHelper.setTurnScreenOn(this);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error configuring wakeup window: " + e.getMessage());
        }
    }

    @Override
    public final void onResume() {
        // Adds FLAG_KEEP_SCREEN_ON again on every resume, so the flag is back in place even if it
        // was cleared while the activity was paused.
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onDestroy() {
        // Playback is released first. Then only the listener matching the SDK branch is
        // unregistered, and super.onDestroy runs last, even if unregistering throws.
        stopAudioPlayback();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                CallStateCallback callback = this.telephonyCallback;
                if (callback != null) {
                    TelephonyManager manager = this.telephonyManager;
                    if (manager != null) {
                        manager.unregisterTelephonyCallback(callback);
                    }
                }
            } else {
                LegacyCallStateListener listener = this.legacyPhoneListener;
                if (listener != null) {
                    TelephonyManager manager = this.telephonyManager;
                    if (manager != null) {
                        manager.listen(listener, PhoneStateListener.LISTEN_NONE);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9182 is handled; results with other codes leave
        // pendingPermissionResult as it is.
        if (requestCode != 9182) {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, counts as not granted.
        // Example: [0, 0] gives true, [0, -1] gives false and [] gives false.
        boolean allGranted = false;
        if (grantResults.length != 0) {
            allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        // The parked reply is answered at most once and then cleared, so a later callback finds
        // null and answers nothing.
        if (this.pendingPermissionResult != null) {
            this.pendingPermissionResult.success(Boolean.valueOf(allGranted));
        }
        this.pendingPermissionResult = null;
    }

    /**
     * Returns an empty list, not an error, when READ_PHONE_STATE is missing or when there are no
     * active subscriptions.
     */
    public final ArrayList listSimSlots() {
        ArrayList<Map<String, Object>> slots = new ArrayList<>();
        Object systemService = getSystemService("telephony_subscription_service");
        SubscriptionManager subscriptionManager = systemService instanceof SubscriptionManager ? (SubscriptionManager) systemService : null;
        if (CompanionHelper.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager != null ? subscriptionManager.getActiveSubscriptionInfoList() : null;
            if (activeSubscriptionInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                    HashMap<String, Object> slot = new HashMap<>();
                    // sim_slot is 1-based to match dialNumber's simSlot: slot index 0 is reported
                    // as 1.
                    slot.put("sim_slot", subscriptionInfo.getSimSlotIndex() + 1);
                    CharSequence carrierName = subscriptionInfo.getCarrierName();
                    slot.put("carrier_name", carrierName != null ? carrierName.toString() : "Unknown");
                    CharSequence displayName = subscriptionInfo.getDisplayName();
                    // When no display name is set, a label is built from "SIM " and the
                    // 1-based slot number.
                    slot.put("display_name", displayName != null ? displayName.toString() : "SIM " + (subscriptionInfo.getSimSlotIndex() + 1));
                    slot.put("subscription_id", subscriptionInfo.getSubscriptionId());
                    slots.add(slot);
                }
            }
        }
        return slots;
    }

    /**
     * Tries three ways in order to turn a 1-based SIM slot into a call-capable account. Returns
     * null when the slot is 0 or below, when READ_PHONE_STATE is missing, when there are no
     * accounts, or when anything throws; a thrown exception is also logged.
     */
    public final PhoneAccountHandle resolvePhoneAccount(int simSlot) {
        if (simSlot > 0 && CompanionHelper.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            try {
                Object systemService = getSystemService("telecom");
                TelecomManager telecomManager = systemService instanceof TelecomManager ? (TelecomManager) systemService : null;
                if (telecomManager != null) {
                    List<PhoneAccountHandle> callCapablePhoneAccounts = telecomManager.getCallCapablePhoneAccounts();
                    if (!callCapablePhoneAccounts.isEmpty()) {
                        // Converts to the 0-based slot index used by SubscriptionInfo; simSlot 2
                        // is compared with slot index 1.
                        int slotIndex = simSlot - 1;
                        Object subscriptionService = getSystemService("telephony_subscription_service");
                        SubscriptionManager subscriptionManager = subscriptionService instanceof SubscriptionManager ? (SubscriptionManager) subscriptionService : null;
                        List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager != null ? subscriptionManager.getActiveSubscriptionInfoList() : null;
                        SubscriptionInfo subscriptionInfo = null;
                        if (activeSubscriptionInfoList != null) {
                            Iterator<SubscriptionInfo> iterator = activeSubscriptionInfoList.iterator();
                            while (iterator.hasNext()) {
                                SubscriptionInfo candidate = iterator.next();
                                if (candidate.getSimSlotIndex() == slotIndex) {
                                    subscriptionInfo = candidate;
                                    break;
                                }
                            }
                        }
                        if (subscriptionInfo != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Object phoneService = getSystemService("phone");
                                TelephonyManager telephonyManager = phoneService instanceof TelephonyManager ? (TelephonyManager) phoneService : null;
                                // On API 30 and above, each account's own TelephonyManager reports
                                // its subscription id, and the first one equal to the slot's
                                // subscription wins. An exception on one account only skips that
                                // account.
                                for (PhoneAccountHandle phoneAccountHandle : callCapablePhoneAccounts) {
                                    try {
                                        TelephonyManager accountTelephony;
                                        Integer accountSubscriptionId;
                                        if (telephonyManager != null
                                                && (accountTelephony = telephonyManager.createForPhoneAccountHandle(phoneAccountHandle)) != null) {
                                            accountSubscriptionId = accountTelephony.getSubscriptionId();
                                        } else {
                                            accountSubscriptionId = null;
                                        }
                                        if (accountSubscriptionId != null && accountSubscriptionId.intValue() == subscriptionInfo.getSubscriptionId()) {
                                            return phoneAccountHandle;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            // Fall back to the account id equal to the subscription id, or holding the ICCID
                            String subscriptionId = String.valueOf(subscriptionInfo.getSubscriptionId());
                            String iccId = subscriptionInfo.getIccId();
                            for (PhoneAccountHandle phoneAccountHandle : callCapablePhoneAccounts) {
                                String id = phoneAccountHandle.getId();
                                // An account is accepted when its id equals the subscription id, or, when
                                // the ICCID is present, when StringUtils.contains matches the id against
                                // the ICCID. A short subscription id such as "2" is not looked for inside
                                // another account's ICCID.
                                if (!subscriptionId.equals(id)) {
                                    if (iccId == null || iccId.length() == 0) {
                                        continue;
                                    }
                                    if (!StringUtils.contains(id, iccId)) {
                                        continue;
                                    }
                                }
                                return phoneAccountHandle;
                            }
                        }
                        // The last fallback picks the account by list position, so it matches the
                        // SIM only when accounts are listed in slot order. It also runs when no
                        // subscription matched the slot.
                        if (slotIndex >= 0 && slotIndex < callCapablePhoneAccounts.size()) {
                            return callCapablePhoneAccounts.get(slotIndex);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("MainActivity", "Unable to resolve PhoneAccountHandle for SIM " + simSlot + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns call-log rows newest first. When sinceTimestamp is positive, only rows with date >=
     * sinceTimestamp are returned; otherwise the whole log is queried. A limit of 0 or less
     * returns an empty list.
     */
    public final ArrayList queryCallLogs(long sinceTimestamp, int limit) throws IOException {
        ArrayList<Map<String, Object>> callLogs = new ArrayList<>();
        String[] projection = {"_id", "number", "type", "date", "duration", "subscription_id"};
        String selection = sinceTimestamp > 0L ? "date >= ?" : null;
        String[] selectionArgs = sinceTimestamp > 0L ? new String[]{String.valueOf(sinceTimestamp)} : null;
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, "date DESC");
        if (cursor != null) {
            try {
                int numberIndex = cursor.getColumnIndex("number");
                int typeIndex = cursor.getColumnIndex("type");
                int dateIndex = cursor.getColumnIndex("date");
                int durationIndex = cursor.getColumnIndex("duration");
                int subscriptionIndex = cursor.getColumnIndex("subscription_id");
                // The limit is checked for each row, so the query itself has no row cap and
                // reading simply stops once limit entries have been collected.
                while (cursor.moveToNext() && callLogs.size() < limit) {
                    String number = numberIndex >= 0 ? cursor.getString(numberIndex) : null;
                    if (number == null) {
                        number = "";
                    }
                    // A missing type column defaults to 2, and a missing date or duration column
                    // defaults to 0. A null subscription value becomes an empty sim_id.
                    int callType = typeIndex >= 0 ? cursor.getInt(typeIndex) : 2;
                    long callTimestamp = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;
                    int durationSeconds = durationIndex >= 0 ? cursor.getInt(durationIndex) : 0;
                    String simId = "";
                    if (subscriptionIndex >= 0) {
                        String subscription = cursor.getString(subscriptionIndex);
                        if (subscription != null) {
                            simId = subscription;
                        }
                    }
                    HashMap<String, Object> entry = new HashMap<>();
                    entry.put("phone_number", number);
                    entry.put("call_type", callType);
                    entry.put("call_timestamp", callTimestamp);
                    entry.put("duration_seconds", durationSeconds);
                    entry.put("sim_id", simId);
                    callLogs.add(entry);
                }
            } catch (Throwable t) {
                // The cursor is closed with the throwable attached and the same throwable is
                // rethrown, so the caller's catch still sees it.
                CompanionHelper.closeFinally(cursor, t);
                throw t;
            }
            // The normal path closes the cursor before returning the list; a null cursor returns
            // the empty list.
            cursor.close();
            return callLogs;
        }
        return callLogs;
    }

    /**
     * Ranks matches in this order: a MediaStore file whose name or path holds the digits returns
     * at once; then the first MediaStore name-token match; then a folder file holding the digits
     * returns at once; then a name-token match from either source; then the newest candidate; then
     * the first entry from RecordingFinder if that file exists; otherwise null.
     */
    public final String findCallRecording(String phoneNumber, String leadName, long sinceTimestamp) {
        String digits = Pattern.compile("[^0-9]").matcher(phoneNumber).replaceAll("");
        String lastTenDigits;
        // Example: "+91 98765 43210" leaves the 12 digits "919876543210". With 10 or more digits
        // the value comes from StringUtils.takeLast(digits, 10); shorter input uses digits as it is. An empty
        // phone number leaves both digit keys empty, and both digit tests are then skipped.
        if (digits.length() >= 10) {
            lastTenDigits = StringUtils.takeLast(digits, 10);
        } else {
            lastTenDigits = digits;
        }
        String lastSevenDigits = digits;
        if (digits.length() >= 7) {
            lastSevenDigits = StringUtils.takeLast(digits, 7);
        }
        Collection nameTokens;
        if (leadName != null) {
            String lowerLeadName = leadName.toLowerCase(Locale.ROOT);
            // Split the lead name on runs of non-alphanumeric characters
            Matcher matcher = Pattern.compile("[^a-zA-Z0-9]+").matcher(lowerLeadName);
            Iterable pieces;
            if (!matcher.find()) {
                pieces = CompanionHelper.listOf(lowerLeadName);
            } else {
                ArrayList<String> split = new ArrayList<>(10);
                int start = 0;
                do {
                    split.add(lowerLeadName.substring(start, matcher.start()));
                    start = matcher.end();
                } while (matcher.find());
                split.add(lowerLeadName.substring(start));
                pieces = split;
            }
            ArrayList<String> tokens = new ArrayList<>();
            for (Object piece : pieces) {
                String token = (String) piece;
                // Only pieces of at least three characters count, and the four generic words are
                // dropped. For example, "Ravi Kumar CRM" gives the tokens "ravi" and "kumar".
                if (token.length() >= 3 && !token.equals("crm") && !token.equals("contact") && !token.equals("lead")
                        && !token.equals("unknown")) {
                    tokens.add(token);
                }
            }
            nameTokens = tokens;
        } else {
            // With no lead name, nameTokens is set to the empty list.
            nameTokens = Collections.emptyList();
        }
        // A file passes the type check when the value StringUtils.extension gives for its lowercase name is in
        // this set or is empty.
        Set extensions = CompanionHelper.setOf(new String[]{"m4a", "mp3", "aac", "wav", "amr", "3gp", "3gpp", "ogg", "webm", "opus", "flac"});
        long currentTimeMillis = System.currentTimeMillis();
        // Look back 6 hours before the given time, or 24 hours when none is given
        long cutoff = sinceTimestamp > 0L ? sinceTimestamp - 21600000L : currentTimeMillis - DateUtils.DAY_IN_MILLIS;
        String newestCandidate = null;
        String exactMatch = null;
        String nameMatch = null;
        long newestTimestamp = 0L;
        try {
            // MediaStore date columns count seconds, so the cutoff is divided by 1000 here, and
            // the modified time is multiplied back into milliseconds below.
            long cutoffSeconds = cutoff / 1000L;
            // Rows added or modified since the cutoff are returned with the most recently modified
            // first. Because only the first name match is kept, that match is the newest one.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id", "_data", "_display_name", "date_added", "date_modified"},
                    "date_added >= ? OR date_modified >= ?",
                    new String[]{String.valueOf(cutoffSeconds), String.valueOf(cutoffSeconds)}, "date_modified DESC");
            if (cursor != null) {
                try {
                    int dataIndex = cursor.getColumnIndex("_data");
                    int nameIndex = cursor.getColumnIndex("_display_name");
                    int modifiedIndex = cursor.getColumnIndex("date_modified");
                    while (cursor.moveToNext()) {
                        String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
                        if (path == null) {
                            path = "";
                        }
                        String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                        if (name == null) {
                            name = "";
                        }
                        long modified = (modifiedIndex >= 0 ? cursor.getLong(modifiedIndex) : 0L) * 1000L;
                        String lowerPath = path.toLowerCase(Locale.ROOT);
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        String extension = StringUtils.extension(lowerName);
                        if (extensions.contains(extension) || extension.length() == 0) {
                            File file = new File(path);
                            // The file must still exist on disk and be larger than 512 bytes,
                            // which skips stale index rows and near-empty files.
                            if (file.exists() && file.length() > 512L) {
                                // && binds tighter than ||, so each digit key is tested only when
                                // it is non-empty. A digit hit ends the scan at once.
                                if (lastTenDigits.length() > 0 && (StringUtils.contains(lowerName, lastTenDigits) || StringUtils.contains(lowerPath, lastTenDigits))
                                        || lastSevenDigits.length() > 0 && (StringUtils.contains(lowerName, lastSevenDigits) || StringUtils.contains(lowerPath, lastSevenDigits))) {
                                    exactMatch = path;
                                    break;
                                }
                                if (!nameTokens.isEmpty()) {
                                    for (String token : (Collection<String>) nameTokens) {
                                        if (!StringUtils.contains(lowerName, token) && !StringUtils.contains(lowerPath, token)) {
                                            continue;
                                        }
                                        if (nameMatch == null) {
                                            nameMatch = path;
                                        }
                                        break;
                                    }
                                }
                                // A MediaStore file becomes the newest candidate only when its
                                // path or name holds one of these words and it is newer than the
                                // current candidate.
                                if ((StringUtils.contains(lowerPath, "call") || StringUtils.contains(lowerName, "call") || StringUtils.contains(lowerPath, "rec")
                                        || StringUtils.contains(lowerName, "rec") || StringUtils.contains(lowerPath, "sound_recorder")
                                        || StringUtils.contains(lowerPath, "voice")) && modified > newestTimestamp) {
                                    newestCandidate = path;
                                    newestTimestamp = modified;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    CompanionHelper.closeFinally(cursor, t);
                    throw t;
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        // A digit match or a name match from MediaStore returns here, before any folder on disk is
        // listed.
        if (exactMatch != null) {
            return exactMatch;
        }
        if (nameMatch != null) {
            return nameMatch;
        }
        File[] folders = new File[]{
                new File(Environment.getExternalStorageDirectory(), "Recordings/Call"),
                new File(Environment.getExternalStorageDirectory(), "Recordings/Call Recordings"),
                new File(Environment.getExternalStorageDirectory(), "Recordings/Phone"),
                new File(Environment.getExternalStorageDirectory(), "Recordings"),
                new File(Environment.getExternalStorageDirectory(), "MIUI/sound_recorder/call_rec"),
                new File(Environment.getExternalStorageDirectory(), "MIUI/sound_recorder"),
                new File(Environment.getExternalStorageDirectory(), "MIUI/sound_rec"),
                new File(Environment.getExternalStorageDirectory(), "Sounds/Call"),
                new File(Environment.getExternalStorageDirectory(), "Sounds"),
                new File(Environment.getExternalStorageDirectory(), "Voice Recorder"),
                new File(Environment.getExternalStorageDirectory(), "VoiceRecorder"),
                new File(Environment.getExternalStorageDirectory(), "Record/Call"),
                new File(Environment.getExternalStorageDirectory(), "Record"),
                new File(Environment.getExternalStorageDirectory(), "PhoneRecord"),
                new File(Environment.getExternalStorageDirectory(), "CallRecordings"),
                new File(Environment.getExternalStorageDirectory(), "Audio/CallRecordings"),
                new File(Environment.getExternalStorageDirectory(), "Audio/Recordings"),
                new File(Environment.getExternalStorageDirectory(), "Music/Recordings/Call Recordings"),
                new File(Environment.getExternalStorageDirectory(), "Music/Recordings"),
                new File(Environment.getExternalStorageDirectory(), "Truecaller/Call Recordings"),
                new File(Environment.getExternalStorageDirectory(), "CallRecorder"),
                new File(Environment.getExternalStorageDirectory(), "CubeCallRecorder"),
                new File(Environment.getExternalStorageDirectory(), "Download"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Recordings")};
        ArrayList folderList = new ArrayList<>(Arrays.asList(folders));
        // On API 31 and above, the public recordings directory and two of its subfolders are
        // appended after the fixed list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS);
            folderList.add(externalStoragePublicDirectory);
            folderList.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "Call"));
            folderList.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "Phone"));
        }
        int size = folderList.size();
        for (int index = 0; index < size; index++) {
            File folder = (File) folderList.get(index);
            if (folder.exists() && folder.isDirectory()) {
                File[] entries = folder.listFiles();
                if (entries != null) {
                    // Files directly in the folder plus those one level deeper
                    ArrayList<File> candidates = new ArrayList<>();
                    // Only files directly inside each folder and one level below are collected,
                    // and each must be larger than 512 bytes.
                    for (File entry : entries) {
                        if (entry.isFile() && entry.length() > 512L) {
                            candidates.add(entry);
                        } else if (entry.isDirectory()) {
                            File[] children = entry.listFiles();
                            if (children != null) {
                                for (File child : children) {
                                    if (child.isFile() && child.length() > 512L) {
                                        candidates.add(child);
                                    }
                                }
                            }
                        }
                    }
                    // Folders are scanned in list order, and candidates within each folder are
                    // ordered by ListJoiner.sortedWith with ModifiedComparator(1), so the earliest folder holding
                    // a digit match decides the result.
                    for (File candidate : (List<File>) ListJoiner.sortedWith(candidates, new ModifiedComparator(1))) {
                        String lowerName = candidate.getName().toLowerCase(Locale.ROOT);
                        String lowerPath = candidate.getAbsolutePath().toLowerCase(Locale.ROOT);
                        String extension = StringUtils.extension(lowerName);
                        if (!extensions.contains(extension) && extension.length() != 0) {
                            continue;
                        }
                        if (lastTenDigits.length() > 0 && (StringUtils.contains(lowerName, lastTenDigits) || StringUtils.contains(lowerPath, lastTenDigits))
                                || lastSevenDigits.length() > 0 && (StringUtils.contains(lowerName, lastSevenDigits) || StringUtils.contains(lowerPath, lastSevenDigits))) {
                            // A digit match in a folder returns at once, ahead of any name match
                            // found earlier.
                            return candidate.getAbsolutePath();
                        }
                        if (!nameTokens.isEmpty()) {
                            for (String token : (Collection<String>) nameTokens) {
                                if (!StringUtils.contains(lowerName, token) && !StringUtils.contains(lowerPath, token)) {
                                    continue;
                                }
                                // nameMatch may already hold a MediaStore path; a folder file only
                                // fills it when it is still empty.
                                if (nameMatch == null) {
                                    nameMatch = candidate.getAbsolutePath();
                                }
                                break;
                            }
                        }
                        // Folder files need no keyword, but they must be no older than the cutoff.
                        // newestTimestamp carries over from the MediaStore phase, so a folder file
                        // has to be newer than the MediaStore candidate to replace it.
                        if (candidate.lastModified() >= cutoff && candidate.lastModified() > newestTimestamp) {
                            newestCandidate = candidate.getAbsolutePath();
                            newestTimestamp = candidate.lastModified();
                        }
                    }
                }
            }
        }
        if (nameMatch != null) {
            return nameMatch;
        }
        if (newestCandidate != null) {
            return newestCandidate;
        }
        try {
            // As a last resort, the first entry from RecordingFinder.findRecordings is used, but
            // only when its path is a non-empty string naming an existing file.
            List recordings = RecordingFinder.findRecordings(this, 5, true, false, 0L);
            if (!recordings.isEmpty()) {
                Object path = ((Map) recordings.get(0)).get("path");
                String recentPath = path instanceof String ? (String) path : null;
                if (recentPath != null && recentPath.length() != 0 && new File(recentPath).exists()) {
                    return recentPath;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 9183) {
            return;
        }
        if (data != null) {
            uri = data.getData();
        } else {
            uri = null;
        }
        if (resultCode == RESULT_OK && uri != null) {
            try {
                String copiedPath = copyRecordingToCache(uri);
                if (this.pendingResult != null) {
                    this.pendingResult.success(copiedPath);
                }
            } catch (Exception e) {
                if (this.pendingResult != null) {
                    this.pendingResult.error("FILE_COPY_ERROR", e.getLocalizedMessage(), null);
                }
            }
        } else {
            if (this.pendingResult != null) {
                this.pendingResult.success(null);
            }
        }
        this.pendingResult = null;
    }

    /**
     * Copies the picked document into cache/manual_recordings and returns the copy's absolute
     * path. The file name is the document's display name when the provider gives one; otherwise it
     * is call_rec_ followed by the current time in milliseconds and .m4a.
     */
    public final String copyRecordingToCache(Uri uri) throws IOException {
        String fileName = "call_rec_" + System.currentTimeMillis() + ".m4a";
        try {
            // Any failure while looking up the name is ignored, and the time-based default name is
            // kept.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("_display_name");
                        if (columnIndex >= 0) {
                            String displayName = cursor.getString(columnIndex);
                            if (displayName != null && displayName.length() != 0) {
                                fileName = displayName;
                            }
                        }
                    }
                } catch (Throwable t) {
                    CompanionHelper.closeFinally(cursor, t);
                    throw t;
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_": "My
        // Call (1).mp3" becomes "My_Call__1_.mp3". Picking a file with the same name again
        // overwrites the earlier copy.
        String safeName = Pattern.compile("[^a-zA-Z0-9._-]").matcher(fileName).replaceAll("_");
        File directory = new File(getCacheDir(), "manual_recordings");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File target = new File(directory, safeName);
        // If the resolver gives no stream, nothing is written and the target path is still
        // returned.
        InputStream input = getContentResolver().openInputStream(uri);
        if (input != null) {
            try {
                FileOutputStream output = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in blocks of up to 8192 bytes until read returns -1, writing exactly
                    // the number of bytes each read reports.
                    for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                        output.write(buffer, 0, read);
                    }
                } catch (Throwable t) {
                    // Each stream is closed with the throwable attached before it is rethrown; the
                    // output is closed before the input.
                    CompanionHelper.closeFinally(output, t);
                    throw t;
                }
                output.close();
            } catch (Throwable t) {
                CompanionHelper.closeFinally(input, t);
                throw t;
            }
            input.close();
            return target.getAbsolutePath();
        }
        return target.getAbsolutePath();
    }

    /**
     * Stop and release sit in separate try blocks so that release still runs if stop throws, for
     * example on a player that never started. The field is always set to null, so with nothing
     * loaded this only clears the field.
     */
    public final void stopAudioPlayback() {
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                player.release();
            }
        } catch (Exception ignored) {
        }
        this.mediaPlayer = null;
    }
}
