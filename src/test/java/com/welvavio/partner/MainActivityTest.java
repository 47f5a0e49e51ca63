/*
 * Tests the app's native channel calls end to end through the Dart harness, which runs
 * MainActivity, its services and permission dialogs. Each test starts from a fresh launch. The
 * call helper turns alternating key and value arguments into a call on "hx/native", while tracking
 * calls go through dart.call directly. The checks read results both from return values and from
 * the harness's received list, where answers appear as "method -> value" and channel messages as
 * "channel message". The tracking test runs a local HTTP server to observe uploads.
 */
package com.welvavio.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The app's jobs on "hx/native" and "hx/tracking", through MainActivity and NativeBridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * Used as a deep link that the app should accept and hand back unchanged.
     */
    private static final String LINK = "https://partner.welvavio.com/orders/7";
    private Dart dart;
    private Application app;

    @Before
    public void launch() {
        // Every test gets a fresh activity; tests that need a launch link replace dart with their
        // own.
        dart = new Dart(new Intent(Intent.ACTION_MAIN));
        app = dart.activity.getApplication();
    }

    /**
     * Pairs become map entries, so call("securePut", "k", "session", "v", "s3cr3t") sends
     * {k=session, v=s3cr3t}; an odd count throws.
     */
    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dart.call("hx/native", method, args);
    }

    /**
     * The link arrives as a new intent to the running activity, and takeLink then returns whatever
     * the app kept from it.
     */
    private Object link(String url, int flags) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags);
        dart.controller.newIntent(intent);
        dart.settle();
        return call("takeLink");
    }

    @Test
    public void launchRegistersBridgeAndUnknownMethodIsNotImplemented() {
        // A real answer to alertSound shows the bridge was registered on launch.
        assertEquals(true, call("alertSound"));
        assertEquals("not implemented", call("fly"));
    }

    @Test
    public void deviceInfoKeepsItsKey() {
        Map<?, ?> info = (Map<?, ?>) call("deviceInfo");
        assertEquals(32, ((String) info.get("key")).length());
        assertEquals("android", info.get("platform"));
        assertEquals("com.welvavio.partner", info.get("package"));
        assertEquals("1.3.0", info.get("app_version"));
        assertEquals(13, info.get("build"));
        assertEquals(info.get("key"), ((Map<?, ?>) call("deviceInfo")).get("key"));
    }

    @Test
    public void launchLinkIsTakenOnce() {
        dart = new Dart(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // The link is cleared from the intent once taken at launch, and takeLink hands it out a
        // single time.
        assertNull(dart.activity.getIntent().getData());
        assertEquals(LINK, call("takeLink"));
        assertNull(call("takeLink"));
    }

    @Test
    public void newLinkSignalsDart() {
        assertEquals(LINK, link(LINK, 0));
        // A link arriving while the app runs is announced to the Dart side with linkReady.
        assertTrue(dart.received.contains("hx/native linkReady"));
    }

    @Test
    public void linkRules() {
        String longest = "http://a.co/" + "x".repeat(2000 - 12);
        assertEquals(longest, link(longest, 0));
        assertNull(link(longest + "x", 0));
        // A rejected link is also removed from the activity's intent.
        assertNull(dart.activity.getIntent().getData());
        assertNull(link("mailto:help@welvavio.com", 0));
        assertNull(link(LINK, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        // Of the links sent, only the first was accepted, so exactly one linkReady was sent.
        assertEquals(1, Collections.frequency(dart.received, "hx/native linkReady"));
    }

    @Test
    public void secureStoreCalls() {
        assertEquals(true, call("securePut", "k", "session", "v", "s3cr3t"));
        call("securePut", "k", "welcome_seen", "v", "1");
        String key = (String) ((Map<?, ?>) call("deviceInfo")).get("key");
        assertEquals("s3cr3t", call("secureGet", "k", "session"));
        // Clearing the session removes only the session value; welcome_seen and the device key
        // survive.
        assertEquals(true, call("secureClearSession"));
        assertNull(call("secureGet", "k", "session"));
        assertEquals("1", call("secureGet", "k", "welcome_seen"));
        // The device key from deviceInfo is the one stored under "device_key".
        assertEquals(key, call("secureGet", "k", "device_key"));
    }

    @Test
    public void locationAndNotificationStatus() {
        // Without the permission, fine is false; after granting it, can_ask is true.
        assertEquals(false, ((Map<?, ?>) call("locStatus")).get("fine"));
        shadowOf(app).grantPermissions(FINE);
        Map<?, ?> status = (Map<?, ?>) call("locStatus");
        assertEquals(true, status.get("fine"));
        assertEquals(true, status.get("can_ask"));
        assertEquals(true, call("notifStatus"));
        // Turning notifications off for the app flips notifStatus to false.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, call("notifStatus"));
    }

    @Test
    public void permissionRequestsAreAnsweredThroughTheActivity() {
        // requestLoc answers later, after the dialog, so the immediate result is null, and request
        // code 701 identifies it.
        assertNull(call("requestLoc"));
        assertEquals(701, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        // A second permission request while one is pending fails with the "busy" error code.
        assertEquals("error busy null", call("requestNotif"));
        // A foreign code is left to the superclass; the request stays pending.
        dart.activity.onRequestPermissionsResult(5, new String[0], new int[0]);
        assertEquals("error busy null", call("requestNotif"));
        shadowOf(app).grantPermissions(FINE);
        // The answer reports FINE as granted, and the final result gives fine=true and
        // can_ask=false.
        dart.answer();
        String answer = dart.received.get(dart.received.size() - 1);
        assertTrue(answer, answer.startsWith("requestLoc -> {fine=true"));
        assertTrue(answer, answer.endsWith("can_ask=false}"));
        // Once the first request is answered, a new one is accepted under code 702.
        assertNull(call("requestNotif"));
        assertEquals(702, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        dart.answer();
        assertEquals("requestNotif -> {granted=true}", dart.received.get(dart.received.size() - 1));
    }

    @Test
    public void channelsAreCreated() {
        // One call creates the named channel together with the fixed "hx_driver" and "hx_tracking"
        // channels.
        assertEquals(true, call("channels", "hx_orders", "Orders"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Orders", nm.getNotificationChannel("hx_orders").getName());
        assertEquals("hx_driver", nm.getNotificationChannel("hx_driver").getName());
        assertEquals("WelvaVio", nm.getNotificationChannel("hx_tracking").getName());
    }

    @Test
    public void openSettingsScreens() {
        // Each settings kind maps to its system settings action.
        String[][] screens = {
            {"notif", "android.settings.APP_NOTIFICATION_SETTINGS"},
            {"battery", "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"},
            {"location", "android.settings.LOCATION_SOURCE_SETTINGS"},
            {"app", "android.settings.APPLICATION_DETAILS_SETTINGS"},
        };
        for (String[] screen : screens) {
            assertEquals(true, call("openSettings", "kind", screen[0]));
            // Reading the started activity consumes it, so each pass sees only the screen it
            // opened.
            assertEquals(screen[1], shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void keepAwakeSetsWindowFlag() {
        // The flag is set and then cleared on the activity's window.
        call("keepAwake", "on", true);
        assertTrue(shadowOf(dart.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        call("keepAwake", "on", false);
        assertFalse(shadowOf(dart.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void speakWithLocaleAndAudioFocus() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Speech waits for the engine's start, so nothing is spoken until onInit; the tag "en"
        // ends up as Locale.US, the only language made available.
        call("speak", "text", "Turn left", "lang", "en");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Speaking takes audio focus, and speakStop gives it back.
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());
        call("speakStop");
        assertNotNull(shadowOf(am).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void failedSpeechEngineIsRecreatedAndShutDownOnDestroy() {
        call("speak", "text", "Turn left", "lang", "en");
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An engine that fails to start is shut down, and the next speak creates a new one.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(failed).isShutdown());
        call("speak", "text", "Turn right", "lang", "en");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Turn right", shadowOf(tts).getLastSpokenText());
        dart.controller.pause().stop().destroy();
        // Destroying the activity shuts down the engine that is still in use.
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void trackStartNeedsPermissionAndJson() {
        // The permission check comes first, so even valid JSON fails without it; with the
        // permission, bad JSON gives an error, stores nothing and starts no service.
        assertEquals(Map.of("ok", false, "error", "perm"), call("trackStart", "cfg", "{}"));
        shadowOf(app).grantPermissions(FINE);
        assertEquals("error native JSONException", call("trackStart", "cfg", "not json"));
        assertNull(SecureStore.INSTANCE.get(app, "trk"));
        assertNull(dart.service);
    }

    @Test
    public void trackingEndToEnd() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = Dart.server(200, requests);
        shadowOf(app).grantPermissions(FINE);
        // Listening on "hx/tracking" makes tracking updates appear in dart.received.
        dart.call("hx/tracking", "listen", null);
        // A batch of 2 means the first fix stays queued (1 < 2) until an explicit flush.
        String cfg = "{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/p\", \"batch\": 2}";
        assertEquals(Map.of("ok", true), call("trackStart", "cfg", cfg));
        assertTrue(TrackingService.Companion.getRunning());

        dart.fix(4.7, -74.1, 5);
        String update = dart.received.get(dart.received.size() - 1);
        // Each fix is emitted as JSON with coordinates, accuracy, timestamp and queue size.
        assertTrue(update, update.startsWith("hx/tracking {\"lat\":4.7,\"lng\":-74.1,\"acc\":5,"));
        assertTrue(update, update.endsWith("\"queued\":1}"));
        JSONObject state = new JSONObject((String) call("trackState"));
        assertTrue(state.getBoolean("running"));
        assertEquals(4.7, state.getDouble("lat"), 0);

        assertEquals(true, call("trackFlush"));
        // The flush sends the one queued point as {"points": [...]}, and the test server records
        // it.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).matches(".* \\{\"points\":\\[\\{\"lat\":4.7,\"lng\":-74.1,\"acc\":5,\"ts\":\\d+}]}"));
        call("trackNav", "on", true);
        // With navigation on, this fix uploads at once even though the queue is below the batch
        // size.
        dart.fix(4.8, -74.2, 5);
        assertEquals(2, requests.size());
        // A successful upload stores the "sent" time that trackState reports.
        assertTrue(new JSONObject((String) call("trackState")).has("sent"));

        int before = dart.received.size();
        call("setVisible", "v", false);
        call("setVisible", "v", true);
        // The two calls add their two results plus one state message from the service, which
        // appears third at before + 2.
        assertEquals(before + 3, dart.received.size());
        assertTrue(dart.received.get(before + 2).contains("\"running\":true"));

        // Stopping without clear keeps the stored config and records the reason, which trackState
        // then shows.
        call("trackStop", "why", "shift_end", "clear", false);
        assertEquals("hx/tracking {\"running\":false,\"why\":\"shift_end\"}", dart.received.get(dart.received.size() - 1));
        assertFalse(TrackingService.Companion.getRunning());
        assertEquals("shift_end", new JSONObject((String) call("trackState")).getString("why"));
        call("clearTrack");
        // After clearTrack, the stored state and config are gone, and trackState shows only
        // "running": false.
        assertEquals("{\"running\":false}", call("trackState"));
        assertNull(SecureStore.INSTANCE.get(app, "trk"));
        server.stop(0);
    }

    @Test
    public void destroyDetachesTrackingListener() {
        dart.call("hx/tracking", "listen", null);
        dart.controller.pause().stop().destroy();
        int before = dart.received.size();
        // A state request made straight to a new service would emit to any listener; none arrives,
        // so destroying the activity detached it.
        Robolectric.buildService(TrackingService.class, new Intent("hx.track.VISIBLE")).create().startCommand(0, 1).destroy();
        assertEquals(before, dart.received.size());
    }
}
