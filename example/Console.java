/*
 * Runs the app in a simulated Android environment from a script of one command per line and prints
 * what each command caused. An optional first line "launch URL" opens the app with that link
 * instead of a plain main launch. Each remaining command drives the Dart harness through a call,
 * link, permission grant, dialog answer, GPS fix, speech-engine start or activity teardown. After
 * each command the loop prints only what changed since the last one: new messages, a started
 * screen, the keep-screen-on flag, newly spoken text and new notification channels. It tracks
 * these with a message cursor, the last spoken text, the seen channel ids and the last flag value.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import com.welvavio.partner.Dart;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app under Robolectric and plays the Dart side from a file of calls (README, "Start").
 * Run by hand: mvn -q test -Dtest=Console -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    @Test
    public void run() throws Exception {
        // The script path comes from the "calls" system property and defaults to
        // example/calls.txt. The list is copied into an ArrayList so that remove(0) can drop the
        // launch line before the loop.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt"))));
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (!lines.isEmpty() && lines.get(0).startsWith("launch ")) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(lines.remove(0).substring(7).trim()));
            System.out.println("launched with " + launch.getData());
        }
        Dart dart = new Dart(launch);
        NotificationManager notifications = (NotificationManager) dart.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = 0;
        String spoken = null;
        List<String> channels = new ArrayList<>();
        boolean keptOn = false;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The limit of 3 keeps the JSON argument whole, so "call speak {"text": "a b"}" splits
            // into "call", "speak" and the full JSON with its spaces.
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "call":
                    // Calls always go to the "hx/native" channel; the arguments are the top-level
                    // JSON fields, or null when the line has only a method name.
                    dart.call("hx/native", words[1], words.length > 2 ? map(new JSONObject(words[2])) : null);
                    break;
                case "listen":
                case "cancel":
                    // The channel comes second and the verb is the method, so "listen hx/tracking"
                    // calls method "listen" on channel hx/tracking.
                    dart.call(words[1], words[0], null);
                    break;
                case "link":
                    dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                    dart.settle();
                    break;
                case "grant":
                    // substring(6) drops "grant ", and every space-separated name after it is
                    // granted at once.
                    shadowOf(dart.activity.getApplication()).grantPermissions(line.substring(6).trim().split("\\s+"));
                    break;
                case "answer":
                    dart.answer();
                    break;
                case "fix":
                    // words[2] still holds the rest, so "fix 4.7 -74.1 5" splits it again into
                    // longitude -74.1 and accuracy 5.
                    dart.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2].split("\\s+")[0]),
                        Float.parseFloat(words[2].split("\\s+")[1]));
                    break;
                case "ttsready":
                    // substring(8) drops "ttsready"; each tag such as "en-US" is made available
                    // before the latest engine reports a successful start, so it can pick a
                    // language.
                    for (String tag : line.substring(8).trim().split("\\s+")) {
                        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
                    }
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                    dart.settle();
                    break;
                case "destroy":
                    // Drives the activity through its full teardown, then settles so its effects
                    // on services are run.
                    dart.controller.pause().stop().destroy();
                    dart.settle();
                    break;
                default:
                    System.out.println("  unknown line");
            }
            // What the Java side sent to the Dart side, then what the device shows.
            while (shown < dart.received.size()) {
                // shown is a cursor into the received list, so each message is printed exactly
                // once.
                System.out.println("  " + dart.received.get(shown++));
            }
            // Reading the next started activity consumes it, so the same screen is not printed
            // twice.
            Intent started = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("  screen opened: " + started.getAction() + " " + Objects.toString(started.getData(), ""));
            }
            // Only a change of the flag is printed; keptOn mirrors the last value seen.
            if (shadowOf(dart.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != keptOn) {
                keptOn = !keptOn;
                System.out.println("  screen kept on: " + keptOn);
            }
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Text is printed only when it differs from the last one seen, so the same text spoken
            // twice in a row is printed once.
            if (tts != null && !Objects.equals(shadowOf(tts).getLastSpokenText(), spoken)) {
                spoken = shadowOf(tts).getLastSpokenText();
                System.out.println("  spoken (" + shadowOf(tts).getCurrentLanguage() + "): " + spoken);
            }
            for (NotificationChannel channel : notifications.getNotificationChannels()) {
                // The channels list remembers ids already printed, so each channel is reported
                // once, on the command that created it.
                if (!channels.contains(channel.getId())) {
                    channels.add(channel.getId());
                    System.out.println("  notification channel: " + channel.getId() + " \"" + channel.getName() + "\"");
                }
            }
        }
    }

    /**
     * Only the top-level keys are copied; nested objects and arrays stay as JSONObject and
     * JSONArray values, and a JSON null stays JSONObject.NULL.
     */
    private static Map<String, Object> map(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
