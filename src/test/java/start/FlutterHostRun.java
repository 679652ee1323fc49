/*
 * The start: launches MainActivity under Robolectric (the Android host here) with the Dart side's
 * stand-in, reads Dart calls one a line, `methodName {"json": "arguments"}`, from the file named
 * on the command line or from standard input, and prints each reply and every call native code
 * sends to Dart, with the notifications posted meanwhile. Lines starting with '!' are device
 * events: `!grant PERMISSION...`, `!phoneState RINGING|OFFHOOK|IDLE [number]`,
 * `!callLog NUMBER TYPE DURATION_SECONDS` (a call-log row dated now), `!runJobs` (runs the
 * scheduled call-log sync jobs) and `!fireAlarms` (fires the alarms that are set). Named so that surefire does not run it as a test.
 */
package start;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import bridge.DartSide;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterHostRun {
    public static void main(String[] args) throws Exception {
        // Robolectric loads this class again in its sandbox, so the file name goes by property.
        System.setProperty("start.calls", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(FlutterHostRun.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("start.calls", "");
        BufferedReader input = calls.isEmpty() ? new BufferedReader(new InputStreamReader(System.in)) : Files.newBufferedReader(Paths.get(calls));
        AndroidHost host = new AndroidHost();
        DartSide dart = host.startApp().dartSide;
        int shownSent = 0;
        Map<Integer, String> shown = new HashMap<>();
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String rest = words.length > 1 ? words[1] : "";
            DartSide.Reply reply = null;
            if (words[0].startsWith("!")) {
                deviceEvent(host, words[0], rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                host.settle();
            } else {
                reply = host.send(words[0], rest);
            }
            for (; shownSent < dart.received.size(); shownSent++) {
                System.out.println("  to Dart: " + dart.received.get(shownSent));
            }
            Map<Integer, String> nowShown = new HashMap<>();
            for (StatusBarNotification posted : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Bundle extras = posted.getNotification().extras;
                nowShown.put(posted.getId(), extras.get(Notification.EXTRA_TITLE) + " | " + extras.get(Notification.EXTRA_TEXT));
            }
            for (Map.Entry<Integer, String> now : nowShown.entrySet()) {
                if (!now.getValue().equals(shown.remove(now.getKey()))) {
                    System.out.println("  notification " + now.getKey() + ": " + now.getValue());
                }
            }
            for (Integer gone : shown.keySet()) {
                System.out.println("  notification " + gone + " removed");
            }
            shown = nowShown;
            if (reply != null) {
                System.out.println("  reply: " + reply.text);
            }
        }
    }

    private static void deviceEvent(AndroidHost host, String event, String[] args) throws Exception {
        switch (event) {
            case "!grant":
                host.grant(args);
                break;
            case "!phoneState":
                Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, args[0]);
                host.app.sendBroadcast(args.length > 1 ? intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, args[1]) : intent);
                break;
            case "!callLog":
                host.addCallLog(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), System.currentTimeMillis());
                break;
            case "!runJobs":
                host.runJobs();
                break;
            case "!fireAlarms":
                host.fireAlarms();
                break;
            default:
                System.out.println("  unknown device event");
        }
    }
}
