/*
 * Records GPS fixes, reports each one to a listener and uploads queued points to a server from a
 * foreground service. onStartCommand dispatches on the intent action: stop, flush, a state report,
 * or, for any other action or a null intent, a start from the stored config. Each fix is added to
 * the queue, emitted, and triggers an upload when navigation mode is on or the queue has reached
 * the batch size. Uploads run one at a time on a single worker thread, and onDestroy queues the
 * closing of the queue behind them. The bridge shares state with the service through the static
 * volatile fields of Companion.
 */
package com.welvavio.partner;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

import unnamed.BatchResult;

/**
 * Foreground service that queues GPS fixes in PointQueue and uploads them in batches to the
 * configured server. Its config is the JSON that trackStart stored under SecureStore "trk", read
 * again at each start, a sticky restart too.
 */
public final class TrackingService extends Service implements LocationListener {
    private PointQueue queue;
    private LocationManager lm;
    /**
     * Stays null until start() has read a valid config; upload() returns early while it is null.
     */
    private JSONObject cfg;
    // One upload at a time, off the main thread.
    final ExecutorService uploader = Executors.newSingleThreadExecutor();

    /** What the bridge reads and writes. */
    public static final class Companion {
        private Companion() {}

        /**
         * Set true once start() has begun foreground tracking and false at the beginning of
         * stop().
         */
        private static volatile boolean running;
        private static volatile boolean appVisible = true;
        private static volatile boolean nav;
        private static volatile double lastLat;
        private static volatile double lastLng;
        private static volatile double lastAcc;
        /**
         * emit reads this once into a local, so setting it to null between the check and the call
         * cannot fail the call.
         */
        private static volatile Function1<JSONObject, Unit> listener;

        public static boolean getRunning() { return running; }
        public static boolean getAppVisible() { return appVisible; }
        public static void setAppVisible(boolean v) { appVisible = v; }
        public static void setNav(boolean v) { nav = v; }
        public static double getLastLat() { return lastLat; }
        public static double getLastLng() { return lastLng; }
        public static double getLastAcc() { return lastAcc; }

        /** A null listener detaches the current one. */
        public static void setListener(Function1<JSONObject, Unit> l) { listener = l; }

        /** The "hx_trk_state" preferences: why the last run stopped and when points were last sent. */
        public static JSONObject lastState(Context ctx) {
            // Turns every stored preference into a JSON field, in practice "why" as a string and
            // "sent" as epoch seconds.
            return new JSONObject(ctx.getSharedPreferences("hx_trk_state", Context.MODE_PRIVATE).getAll());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        queue = new PointQueue(this);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system may pass a null intent; action is then null and the
        // call falls through to start().
        String action = intent == null ? null : intent.getAction();
        try {
            if ("hx.track.STOP".equals(action)) {
                stop(intent.getStringExtra("why"), intent.getBooleanExtra("clear", false));
                // Not sticky, so the system does not recreate a service that was asked to stop.
                return START_NOT_STICKY;
            } else if ("hx.track.FLUSH".equals(action)) {
                upload();
            } else if ("hx.track.VISIBLE".equals(action)) {
                // put returns the same object, so the stored state and the live values go out in
                // one update.
                emit(Companion.lastState(this).put("running", Companion.running)
                    .put("lat", Companion.lastLat).put("lng", Companion.lastLng)
                    .put("acc", Companion.lastAcc).put("queued", queue.count()));
            } else {
                start();
            }
        } catch (JSONException e) {
            // A config that cannot be parsed stops the service rather than leaving it running
            // without a config.
            stopSelf();
        }
        return START_STICKY;
    }

    private void start() throws JSONException {
        // Without a stored config the service stops before it goes foreground.
        String stored = SecureStore.INSTANCE.get(this, "trk");
        if (stored == null) {
            stopSelf();
            return;
        }
        cfg = new JSONObject(stored);
        // From API 26 a notification needs a channel, here "hx_tracking".
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, "hx_tracking") : new Notification.Builder(this);
        startForeground(1, builder.setSmallIcon(R.drawable.ic_stat_track)
            .setContentTitle(getString(R.string.app_name)).setOngoing(true).build());
        Companion.running = true;
        // The interval defaults to 10000 ms; a minimum distance of 0 delivers fixes even when the
        // device has not moved.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, cfg.optLong("interval", 10000), 0f, this);
    }

    @Override
    public void onLocationChanged(Location l) {
        Float acc = l.hasAccuracy() ? l.getAccuracy() : null;
        // Milliseconds become whole seconds, e.g. 12345678 ms becomes 12345.
        long ts = l.getTime() / 1000;
        queue.add(l.getLatitude(), l.getLongitude(), acc, ts, l.hasSpeed() ? l.getSpeed() : null,
            l.hasBearing() ? l.getBearing() : null, l.isFromMockProvider(),
            cfg.optInt("maxRows", 5000), cfg.optLong("ttl", 86400));
        Companion.lastLat = l.getLatitude();
        Companion.lastLng = l.getLongitude();
        Companion.lastAcc = l.getAccuracy();
        // Counted after the add, so the emitted "queued" value includes this fix.
        int queued = queue.count();
        try {
            emit(new JSONObject().put("lat", l.getLatitude()).put("lng", l.getLongitude())
                .put("acc", acc).put("ts", ts).put("queued", queued));
        } catch (JSONException ignored) {
        }
        // With the default batch of 50, the 50th queued point starts an upload; in navigation mode
        // every fix does.
        if (Companion.nav || queued >= cfg.optInt("batch", 50)) {
            upload();
        }
    }

    /** Posts the oldest batch as {"points": [...]}. Only a 2xx answer removes the sent rows. */
    private void upload() {
        // Captures the config in force when the upload is asked for, so the task uses it even if
        // cfg later changes.
        final JSONObject config = cfg;
        if (config == null) return;
        uploader.execute(() -> {
            // Takes at most "batch" of the oldest rows; an empty queue sends nothing.
            BatchResult batch = queue.batch(config.optInt("batch", 50));
            if (batch.ids.isEmpty()) return;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(config.getString("url")).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                String token = config.optString("token");
                // optString gives an empty string for a missing token, so no Authorization header
                // is sent.
                if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(new JSONObject().put("points", batch.points).toString().getBytes(Charsets.UTF_8));
                }
                int code = c.getResponseCode();
                c.disconnect();
                // Integer division tests the status class: 204 / 100 is 2 and removes the rows,
                // while 301 or 500 keeps them.
                if (code / 100 == 2) {
                    queue.remove(batch.ids);
                    // The send time is stored in seconds, matching the point timestamps.
                    getSharedPreferences("hx_trk_state", MODE_PRIVATE).edit()
                        .putLong("sent", System.currentTimeMillis() / 1000).apply();
                }
            } catch (Exception e) {
                // The points stay queued for the next upload.
            }
        });
    }

    /** The location updates are removed in onDestroy, which stopSelf brings. */
    private void stop(String why, boolean clear) throws JSONException {
        Companion.running = false;
        getSharedPreferences("hx_trk_state", MODE_PRIVATE).edit().putString("why", why).apply();
        if (clear) {
            queue.clear();
            // Removing the stored config means a later start, sticky or not, finds nothing and
            // stops at once.
            SecureStore.INSTANCE.remove(this, "trk");
        }
        emit(new JSONObject().put("running", false).put("why", why));
        // true also removes the ongoing notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    private static void emit(JSONObject update) {
        Function1<JSONObject, Unit> l = Companion.listener;
        if (l != null) l.invoke(update);
    }

    @Override
    public void onDestroy() {
        lm.removeUpdates(this);
        // The queue is closed once the uploads already asked for are done.
        uploader.execute(queue::close);
        // shutdown lets the tasks already queued, the close included, run to the end and refuses
        // new ones.
        uploader.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
