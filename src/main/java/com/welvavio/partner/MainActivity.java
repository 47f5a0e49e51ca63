/*
 * Hosts a Flutter app on Android and hands incoming http(s) view links to a native bridge. The
 * bridge is created when the Flutter engine is configured. A link in the launch intent is stored
 * as pending, while links that arrive later through onNewIntent are passed on as new. Permission
 * results go to the bridge first and reach default handling only when the bridge does not consume
 * them.
 */
package com.welvavio.partner;

import android.content.Intent;
import android.net.Uri;

import java.util.Objects;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {
    /**
     * Null until configureFlutterEngine runs, so later callbacks check it before use.
     */
    private NativeBridge bridge;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Objects.requireNonNull(flutterEngine);
        super.configureFlutterEngine(flutterEngine);
        bridge = new NativeBridge(this, Objects.requireNonNull(flutterEngine.getDartExecutor().getBinaryMessenger()));

        final Intent startupIntent = getIntent();
        final String startupLink = linkOf(startupIntent);
        if (startupLink != null) {
            bridge.setPendingLink(startupLink);
        }
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        Objects.requireNonNull(flutterEngine);
        // Detaches the shared tracking listener when the engine is cleaned up; onDestroy does the
        // same.
        TrackingService.Companion.setListener(null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Objects.requireNonNull(intent);
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent, whose data linkOf then clears.
        setIntent(intent);
        final String link = linkOf(intent);
        if (link != null) {
            if (bridge != null) {
                bridge.newLink(link);
            }
        }
    }

    @Override
    public void onDestroy() {
        TrackingService.Companion.setListener(null);
        if (bridge != null) {
            bridge.shutdownTts();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Objects.requireNonNull(permissions);
        Objects.requireNonNull(grantResults);
        NativeBridge nativeBridge = bridge;
        if (nativeBridge != null && nativeBridge.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Returns the http(s) link of a VIEW intent and clears it from the intent.
    private String linkOf(Intent intent) {
        if (intent != null) {
            if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")) {
                // Intents relaunched from the recents list carry their old link, so they yield no
                // link and it is not handled a second time.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                    return null;
                }
                Uri data = intent.getData();
                if (data == null) {
                    return null;
                }
                if (!Intrinsics.areEqual(data.getScheme(), "https")) {
                    if (!Intrinsics.areEqual(data.getScheme(), "http")) {
                        return null;
                    }
                }
                String uriString = data.toString();
                // Clearing the data means an intent yields its link only once; a second linkOf
                // call on it finds null data and returns null.
                intent.setData(null);
                // A link longer than 2000 characters returns null, even though the data has
                // already been cleared.
                if (uriString.length() <= 2000) {
                    return uriString;
                }
            }
        }
        return null;
    }
}
