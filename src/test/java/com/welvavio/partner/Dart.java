package com.welvavio.partner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import unnamed.AndroidKeyStoreProvider;

/**
 * Plays the Dart side and the device against MainActivity under Robolectric: sends calls through
 * the engine stand-in's messenger, keeps every message the Java side sends, one a line, and runs
 * the services that the app starts, which Robolectric only records.
 */
public final class Dart {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public final List<String> received = new ArrayList<>();
    public ServiceController<TrackingService> service;

    public Dart(Intent launch) {
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.dart = (channel, message, reply) ->
            received.add(channel + " " + (message instanceof MethodCall ? ((MethodCall) message).method : message));
    }

    /** A server on 127.0.0.1 that answers status and keeps each request as "HEADERS BODY". */
    public static HttpServer server(int status, List<String> requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new TreeMap<>(exchange.getRequestHeaders()) + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Sends a call and returns its answer if it came at once: the value, "error CODE" or "not implemented". */
    public Object call(String channel, String method, Object args) {
        Object[] answer = {null};
        messenger.fromDart(channel, new MethodCall(method, args), new MethodChannel.Result() {
            @Override public void success(Object result) { answer(result); }
            @Override public void error(String code, String message, Object details) { answer("error " + code + " " + message); }
            @Override public void notImplemented() { answer("not implemented"); }

            private void answer(Object value) {
                answer[0] = value;
                received.add(method + " -> " + value);
            }
        });
        settle();
        return answer[0];
    }

    /** The user answers the pending permission dialog with the permissions granted so far. */
    public void answer() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        settle();
    }

    /** The device reports a GPS fix. */
    public void fix(double lat, double lng, float acc) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(acc);
        // The device waits for the update interval between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context ctx = service != null ? service.get() : activity;
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** Lets the main looper run, runs each service start that the app asked for, and waits for uploads. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TrackingService.class, next).create();
            }
            service.withIntent(next).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (service != null) {
            try {
                service.get().uploader.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
