/*
 * Connects a Flutter app to Android platform features over the method channel "hx/native" and the
 * event channel "hx/tracking". onMethodCall sends each named call to a helper for notification
 * channels, device info, location and permission status, settings screens, secure storage,
 * tracking-service control or text-to-speech. Any exception becomes an error with code "native".
 * Permission requests park one Flutter result in pending until onRequestPermissionsResult answers
 * it. Speech creates its engine lazily, queuing text until onTtsInit, and each utterance holds
 * audio focus until it ends. Deep links wait in pendingLink until Flutter pulls them with
 * takeLink.
 */
package com.welvavio.partner;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * onRequestPermissionsResult only runs if the host forwards permission results to this object;
 * until then a parked permission request stays unanswered.
 */
public final class NativeBridge implements MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {
    private final Activity act;
    /**
     * The application context serves system services, preferences and storage; act is used only
     * where an activity is required: window flags, starting settings screens and permission
     * dialogs.
     */
    private final Context ctx;
    private final MethodChannel channel;
    private final AudioAttributes attrs;
    /**
     * Set by say on API 26+ and cleared by abandonFocus, so it is non-null only while an utterance
     * may still hold focus.
     */
    private AudioFocusRequest focus;
    /**
     * A deep link not yet taken by Flutter; takeLink returns it once and clears it.
     */
    private String pendingLink;
    /**
     * Request code (1 for location, 2 for notifications) and the Flutter result waiting for the
     * permission dialog; null means no request is in flight.
     */
    private Pair<Integer, MethodChannel.Result> pending;
    private TextToSpeech tts;
    /**
     * True only after the engine reported successful init; while tts exists but this is false,
     * speak queues instead of speaking.
     */
    private boolean ttsReady;
    /**
     * Holds at most one pending utterance, so each speak before init overwrites the previous one.
     */
    private Pair<String, String> queued;
    /**
     * Language code last applied to the engine, compared in say to skip setLanguage when it has
     * not changed.
     */
    private String ttsLang;

    public NativeBridge(Activity act, BinaryMessenger messenger) {
        this.act = act;
        this.ctx = act.getApplicationContext();
        this.channel = new MethodChannel(messenger, "hx/native");
        this.channel.setMethodCallHandler(this);
        // While Flutter listens, TrackingService's companion listener pushes each update into the
        // event sink; cancelling the stream clears that listener.
        new EventChannel(messenger, "hx/tracking").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onCancel(Object arguments) {
                TrackingService.Companion.setListener(null);
            }

            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Forward every tracking update to Flutter as a JSON string
                TrackingService.Companion.setListener(object -> {
                    events.success(object.toString());
                    return Unit.INSTANCE;
                });
            }
        });
        this.ttsLang = "";
        // These attributes are used for both the TTS engine and audio focus.
        this.attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }

    /**
     * The field is cleared before the release call, so the onDone listener and speakStop together
     * release one request only once; AudioManager failures are swallowed.
     */
    final void abandonFocus() {
        AudioFocusRequest f = this.focus;
        if (f == null) {
            return;
        }
        this.focus = null;
        // say only creates a focus request on API 26+, and abandonAudioFocusRequest exists only
        // from 26, so older versions just drop the field.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        try {
            this.getAm().abandonAudioFocusRequest(f);
        } catch (Exception unused) {
        }
    }

    /**
     * Changes window flags, so it must run on the UI thread; keepAwake reaches it through
     * runOnUiThread.
     */
    private void applyKeepAwake(boolean v) {
        if (v) {
            this.act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Opens this app's system details screen; openSettings falls back to it for unknown kinds and
     * when a specific screen can't be started.
     */
    private Intent appDetails() {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.ctx.getPackageName()));
    }

    /**
     * Reads the flag requestPerms writes before showing a dialog; locStatus uses code 1 to decide
     * can_ask.
     */
    private boolean asked(int code) {
        return this.ctx.getSharedPreferences("hx_perm", Context.MODE_PRIVATE).getBoolean("asked_" + code, false);
    }

    /**
     * names maps channel ids to display names. A missing or non-string entry falls back to the id,
     * or to "WelvaVio" for the tracking channel. Nothing is created below API 26.
     */
    private void channels(Map<?, ?> names) {
        Object value;
        NotificationChannel channel;
        String name;
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = this.ctx.getSystemService(NotificationManager.class);
        // Order and driver channels get high importance with vibration; calling
        // createNotificationChannel again for an existing id can update its name, so channels may
        // be called repeatedly.
        for (String id : CollectionsKt.listOf("hx_orders", "hx_driver")) {
            value = names.get(id);
            name = value instanceof String ? (String) value : id;
            channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
        // The tracking channel is low importance with no badge, and falls back to a fixed label
        // instead of its id.
        value = names.get("hx_tracking");
        name = value instanceof String ? (String) value : "WelvaVio";
        channel = new NotificationChannel("hx_tracking", name, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private Map<String, Object> deviceInfo() throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key is generated on the first call and stored, so later calls return the same value
        // until SecureStore loses it.
        String deviceKey = SecureStore.INSTANCE.get(this.ctx, "device_key");
        if (deviceKey == null) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            // 24 random bytes encode to exactly 32 characters, so there is no padding either way.
            deviceKey = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            SecureStore.INSTANCE.put(this.ctx, "device_key", deviceKey);
        }
        PackageInfo info = this.ctx.getPackageManager().getPackageInfo(this.ctx.getPackageName(), 0);
        int sdk = Build.VERSION.SDK_INT;
        // On API 28+ the long version code is cast to int, which keeps only its low 32 bits.
        int versionCode = sdk >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
        String manufacturer = Build.MANUFACTURER;
        // Capitalises only the first character, e.g. "acme" becomes "Acme"; the model string "Acme
        // X1" is then cut to at most 80 characters.
        if (manufacturer.length() > 0) {
            String first = String.valueOf(manufacturer.charAt(0)).toUpperCase(Locale.ROOT);
            manufacturer = first + manufacturer.substring(1);
        }
        String versionName = info.versionName;
        if (versionName == null) {
            versionName = "1.0.0";
        }
        return MapsKt.mapOf(
                new Pair<>("key", deviceKey),
                new Pair<>("platform", "android"),
                new Pair<>("model", StringsKt.take(manufacturer + " " + Build.MODEL, 80)),
                new Pair<>("os", Intrinsics.stringPlus("Android ", Build.VERSION.RELEASE)),
                new Pair<>("app_version", versionName),
                new Pair<>("build", versionCode),
                new Pair<>("package", this.ctx.getPackageName()),
                new Pair<>("sdk", sdk));
    }

    private AudioManager getAm() {
        // A missing service throws NullPointerException, which onMethodCall reports as a "native"
        // error.
        return (AudioManager) Objects.requireNonNull(this.ctx.getSystemService("audio"));
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this.ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the snapshot returned both by the locStatus call and after the location permission
     * dialog, so both answers have the same keys.
     */
    private Map<String, Object> locStatus() {
        boolean enabled = false;
        LocationManager lm = (LocationManager) Objects.requireNonNull(this.ctx.getSystemService("location"));
        PowerManager pm = (PowerManager) Objects.requireNonNull(this.ctx.getSystemService("power"));
        try {
            // On API 28+ this reads the overall location switch; older versions check only the GPS
            // provider, and any exception leaves enabled false.
            if (Build.VERSION.SDK_INT >= 28) {
                enabled = lm.isLocationEnabled();
            } else {
                enabled = lm.isProviderEnabled("gps");
            }
        } catch (Exception unused) {
        }
        // Background access counts as granted below API 29, where no separate background
        // permission exists; gms is true only when Play services reports success (0).
        return MapsKt.mapOf(
                new Pair<>("fine", this.granted("android.permission.ACCESS_FINE_LOCATION")),
                new Pair<>("coarse", this.granted("android.permission.ACCESS_COARSE_LOCATION")),
                new Pair<>("background", Build.VERSION.SDK_INT < 29 || this.granted("android.permission.ACCESS_BACKGROUND_LOCATION")),
                new Pair<>("enabled", enabled),
                new Pair<>("gms", GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.ctx, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0),
                new Pair<>("power_save", pm.isPowerSaveMode()),
                new Pair<>("battery_free", pm.isIgnoringBatteryOptimizations(this.ctx.getPackageName())),
                // The system dialog can still be shown if a rationale is due or we never asked
                new Pair<>("can_ask", ActivityCompat.shouldShowRequestPermissionRationale(this.act, "android.permission.ACCESS_FINE_LOCATION") || !asked(1)));
    }

    /**
     * Maps "notif", "battery" and "location" to their system screens and anything else to the app
     * details screen.
     */
    private void openSettings(String kind) {
        Intent intent;
        switch (kind) {
            case "notif":
                if (Build.VERSION.SDK_INT >= 26) {
                    intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", this.ctx.getPackageName());
                } else {
                    intent = this.appDetails();
                }
                break;
            case "battery":
                intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                break;
            case "location":
                intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                break;
            default:
                intent = this.appDetails();
                break;
        }
        try {
            this.act.startActivity(intent);
        } catch (Exception unused) {
            // If the fallback itself throws, the exception reaches onMethodCall and becomes a
            // "native" error.
            this.act.startActivity(this.appDetails());
        }
    }

    /**
     * Each branch answers result exactly once, except the permission requests that wait for the
     * dialog; an exception anywhere is reported as error "native" with the exception's simple
     * class name.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Object v;
        Intent intent;
        Objects.requireNonNull(result);
        try {
            switch (call.method) {
                // Plays the default notification sound if one exists and always reports true, even
                // when playback failed.
                case "alertSound":
                    try {
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (uri != null) {
                            Ringtone ringtone = RingtoneManager.getRingtone(this.ctx, uri);
                            if (ringtone != null) {
                                ringtone.play();
                            }
                        }
                    } catch (Exception unused) {
                    }
                    result.success(true);
                    break;
                // Arguments must be a map; null or another type throws and ends as a "native"
                // error.
                case "channels":
                    v = call.arguments;
                    Objects.requireNonNull(v);
                    this.channels((Map<?, ?>) v);
                    result.success(true);
                    break;
                // Wipes the queued points, the tracking state preferences and the stored "trk"
                // config that trackStart writes.
                case "clearTrack":
                    new PointQueue(this.ctx).clear();
                    this.ctx.getSharedPreferences("hx_trk_state", Context.MODE_PRIVATE).edit().clear().apply();
                    SecureStore.INSTANCE.remove(this.ctx, "trk");
                    result.success(true);
                    break;
                case "deviceInfo":
                    result.success(this.deviceInfo());
                    break;
                // A missing "on" turns keep-awake off; the result is sent before the UI thread
                // applies the flag.
                case "keepAwake": {
                    Boolean on = call.argument("on");
                    boolean keep = on != null ? on.booleanValue() : false;
                    this.act.runOnUiThread(() -> applyKeepAwake(keep));
                    result.success(true);
                    break;
                }
                case "locStatus":
                    result.success(this.locStatus());
                    break;
                case "notifStatus":
                    result.success(NotificationManagerCompat.from(this.ctx).areNotificationsEnabled());
                    break;
                case "openSettings": {
                    String kind = call.argument("kind");
                    this.openSettings(kind == null ? "app" : kind);
                    result.success(true);
                    break;
                }
                // Location uses request code 1, answered later with the full locStatus map, or
                // with error "busy" if another request is pending.
                case "requestLoc":
                    this.requestPerms(1, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, result);
                    break;
                // The notification permission only exists as a runtime permission from API 33;
                // older versions answer at once with the same {"granted": bool} shape.
                case "requestNotif":
                    if (Build.VERSION.SDK_INT >= 33) {
                        this.requestPerms(2, new String[]{"android.permission.POST_NOTIFICATIONS"}, result);
                    } else {
                        result.success(Collections.singletonMap("granted", NotificationManagerCompat.from(this.ctx).areNotificationsEnabled()));
                    }
                    break;
                case "secureClearSession":
                    SecureStore.INSTANCE.clearSession(this.ctx);
                    result.success(true);
                    break;
                // A missing "k" throws and becomes a "native" error, as in securePut.
                case "secureGet": {
                    String key = call.argument("k");
                    Objects.requireNonNull(key);
                    result.success(SecureStore.INSTANCE.get(this.ctx, key));
                    break;
                }
                case "securePut": {
                    String key = call.argument("k");
                    Objects.requireNonNull(key);
                    SecureStore.INSTANCE.put(this.ctx, key, call.argument("v"));
                    result.success(true);
                    break;
                }
                // A missing "v" counts as visible; only a switch to visible while the service runs
                // sends the VISIBLE action.
                case "setVisible": {
                    Boolean visible = call.argument("v");
                    TrackingService.Companion.setAppVisible(visible != null ? visible.booleanValue() : true);
                    if (TrackingService.Companion.getAppVisible() && TrackingService.Companion.getRunning()) {
                        intent = new Intent(this.ctx, TrackingService.class).setAction("hx.track.VISIBLE");
                        this.ctx.startService(intent);
                    }
                    result.success(true);
                    break;
                }
                // Missing text becomes empty and is then ignored by speak; missing lang defaults
                // to "es".
                case "speak": {
                    String text = call.argument("text");
                    String lang = call.argument("lang");
                    this.speak(text == null ? "" : text, lang == null ? "es" : lang);
                    result.success(true);
                    break;
                }
                // Stops any current utterance and releases focus even when no engine exists.
                case "speakStop":
                    try {
                        TextToSpeech engine = this.tts;
                        if (engine != null) {
                            engine.stop();
                        }
                    } catch (Exception unused) {
                    }
                    this.abandonFocus();
                    result.success(true);
                    break;
                // The link is handed out once, e.g. after newLink("x") the first takeLink returns
                // "x" and the next returns null.
                case "takeLink":
                    v = this.pendingLink;
                    this.pendingLink = null;
                    result.success(v);
                    break;
                case "trackFlush":
                    // Flushing is only requested from a running service, so this never starts the
                    // service.
                    if (TrackingService.Companion.getRunning()) {
                        intent = new Intent(this.ctx, TrackingService.class).setAction("hx.track.FLUSH");
                        this.ctx.startService(intent);
                    }
                    result.success(true);
                    break;
                case "trackNav": {
                    Boolean on = call.argument("on");
                    TrackingService.Companion.setNav(on != null ? on.booleanValue() : false);
                    result.success(true);
                    break;
                }
                case "trackStart":
                    v = call.argument("cfg");
                    Objects.requireNonNull(v);
                    result.success(this.trackStart((String) v));
                    break;
                case "trackState": {
                    // A live position is added only while the service runs and the last latitude
                    // is not exactly 0.0, which is treated as no fix yet.
                    JSONObject out = TrackingService.Companion.lastState(this.ctx).put("running", TrackingService.Companion.getRunning());
                    if (TrackingService.Companion.getRunning() && TrackingService.Companion.getLastLat() != 0.0) {
                        out.put("lat", TrackingService.Companion.getLastLat());
                        out.put("lng", TrackingService.Companion.getLastLng());
                        out.put("acc", TrackingService.Companion.getLastAcc());
                    }
                    result.success(out.toString());
                    break;
                }
                // The stop intent is sent even if the service is not running; "why" defaults to
                // "stopped" and "clear" to true.
                case "trackStop": {
                    Intent stopIntent = new Intent(this.ctx, TrackingService.class).setAction("hx.track.STOP");
                    String why = call.argument("why");
                    if (why == null) {
                        why = "stopped";
                    }
                    Intent withWhy = stopIntent.putExtra("why", why);
                    Boolean clear = call.argument("clear");
                    this.ctx.startService(withWhy.putExtra("clear", clear != null ? clear.booleanValue() : true));
                    result.success(true);
                    break;
                }
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            result.error("native", e.getClass().getSimpleName(), null);
        }
    }

    /**
     * The permissions and results arrays are not read: the answer re-reads current state. Only
     * code pending.first + 700 matches, e.g. location expects 701; any other code returns false so
     * other listeners can handle it.
     */
    @Override
    public boolean onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        Objects.requireNonNull(permissions);
        Objects.requireNonNull(results);
        Pair<Integer, MethodChannel.Result> pending = this.pending;
        if (pending == null) {
            return false;
        }
        int requestCode = pending.getFirst();
        if (code != requestCode + 700) {
            return false;
        }
        // Cleared before answering so a new request can start right after this one.
        this.pending = null;
        MethodChannel.Result callback = pending.getSecond();
        // Code 1 returns the full location snapshot; every other code gets the notification
        // {"granted": bool} map.
        if (requestCode == 1) {
            callback.success(this.locStatus());
        } else {
            callback.success(Collections.singletonMap("granted", NotificationManagerCompat.from(this.ctx).areNotificationsEnabled()));
        }
        return true;
    }

    private void requestPerms(int code, String[] perms, MethodChannel.Result result) {
        // Only one dialog may be in flight; a second request gets error "busy" and leaves the
        // first untouched.
        if (this.pending != null) {
            result.error("busy", null, null);
        } else {
            this.pending = new Pair<>(code, result);
            // Written before the dialog appears, so locStatus's can_ask sees the request as made
            // even if the dialog is dismissed.
            this.ctx.getSharedPreferences("hx_perm", Context.MODE_PRIVATE).edit().putBoolean("asked_" + code, true).apply();
            // Request codes are offset so they can be matched in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this.act, perms, code + 700);
        }
    }

    private void say(String text, String lang) {
        TextToSpeech engine = this.tts;
        if (engine == null) {
            return;
        }
        // Known codes map to regional locales and any other code, "es" included, maps to es-CO; if
        // the engine rejects that locale (negative result) the bare language is tried. ttsLang is
        // updated either way, so a repeated language skips this block.
        if (!Intrinsics.areEqual(lang, this.ttsLang)) {
            Locale lc;
            switch (lang) {
                case "pt":
                    lc = new Locale("pt", "BR");
                    break;
                case "fr":
                    lc = Locale.FRANCE;
                    break;
                case "en":
                    lc = Locale.US;
                    break;
                default:
                    lc = new Locale("es", "CO");
                    break;
            }
            if (engine.setLanguage(lc) < 0) {
                engine.setLanguage(new Locale(lang));
            }
            this.ttsLang = lang;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Transient focus that lets other audio duck; the listener set in onTtsInit releases
            // it when the utterance ends or fails.
            this.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(this.attrs).build();
            this.getAm().requestAudioFocus(this.focus);
        }
        // A new utterance cuts off the one playing. The listener ignores the utterance id.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "hx-nav");
    }

    /**
     * Blank text is dropped; otherwise the first call creates the engine and queues, later calls
     * during init replace the queued text, and calls after init speak at once.
     */
    private void speak(String text, String lang) {
        if (StringsKt.isBlank(text)) {
            return;
        }
        if (this.tts == null) {
            this.queued = new Pair<>(text, lang);
            this.tts = new TextToSpeech(this.ctx, status -> onTtsInit(status));
        } else if (!this.ttsReady) {
            this.queued = new Pair<>(text, lang);
        } else {
            this.say(text, lang);
        }
    }

    /**
     * Shuts the TTS engine down when the activity is destroyed or the engine failed to start.
     */
    final void shutdownTts() {
        // Clearing tts and ttsReady first means the next speak creates a fresh engine.
        TextToSpeech engine = this.tts;
        this.tts = null;
        this.ttsReady = false;
        if (engine != null) {
            engine.shutdown();
        }
    }

    private void onTtsInit(int status) {
        // On failure the queued text is dropped without being spoken, and the failed engine is shut
        // down so that the next request creates a new one.
        this.ttsReady = status == TextToSpeech.SUCCESS;
        if (!this.ttsReady) {
            this.shutdownTts();
        }
        // After a failed init shutdownTts has set tts to null, so attributes and the listener are
        // applied only to a working engine.
        TextToSpeech engine = this.tts;
        if (engine != null) {
            engine.setAudioAttributes(this.attrs);
        }
        if (engine != null) {
            // Releasing focus on both completion and error keeps focus from staying held after an
            // utterance.
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    abandonFocus();
                }

                @Override
                public void onError(String utteranceId) {
                    abandonFocus();
                }

                @Override
                public void onStart(String utteranceId) {
                }
            });
        }
        // Speak whatever was requested while the engine was initialising
        Pair<String, String> waiting = this.queued;
        if (waiting != null) {
            String text = waiting.getFirst();
            String lang = waiting.getSecond();
            this.queued = null;
            if (this.ttsReady) {
                this.say(text, lang);
            }
        }
    }

    /**
     * Either fine or coarse location is enough. An invalid config throws JSONException before
     * anything is stored, and that surfaces as a "native" error.
     */
    private Map<String, Object> trackStart(String cfg) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (!this.granted("android.permission.ACCESS_FINE_LOCATION") && !this.granted("android.permission.ACCESS_COARSE_LOCATION")) {
            return MapsKt.mapOf(new Pair<>("ok", false), new Pair<>("error", "perm"));
        }
        // Validates the config before storing it
        new JSONObject(cfg);
        SecureStore.INSTANCE.put(this.ctx, "trk", cfg);
        try {
            Intent intent = new Intent(this.ctx, TrackingService.class).setAction("hx.track.START");
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26+ the service is started as a foreground service; if starting throws,
                // the config stays stored and the call reports error "background".
                ContextCompat.startForegroundService(this.ctx, intent);
            } else {
                this.ctx.startService(intent);
            }
            return Collections.<String, Object>singletonMap("ok", true);
        } catch (Exception unused) {
            return MapsKt.mapOf(new Pair<>("ok", false), new Pair<>("error", "background"));
        }
    }

    public final String getPendingLink() {
        return this.pendingLink;
    }

    /**
     * A null link throws to the caller. Otherwise the link is stored first, then Flutter is told
     * by "linkReady" with no arguments and pulls it with takeLink; if notifying fails, the link
     * stays pending.
     */
    public final void newLink(String link) {
        Objects.requireNonNull(link);
        this.pendingLink = link;
        try {
            this.channel.invokeMethod("linkReady", null, null);
        } catch (Exception unused) {
        }
    }

    /**
     * Sets the link without notifying Flutter, leaving it for a later takeLink.
     */
    public final void setPendingLink(String pendingLink) {
        this.pendingLink = pendingLink;
    }
}
