package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/** Stand-in for AndroidX core's ActivityCompat permission calls, made on the platform's own APIs. */
public class ActivityCompat extends ContextCompat {
    /** Whether the system would show a rationale before asking again. */
    public static boolean shouldShowRequestPermissionRationale(Activity act, String permission) {
        return act.shouldShowRequestPermissionRationale(permission);
    }

    /** Shows the permission dialog; the answer reaches act.onRequestPermissionsResult. */
    public static void requestPermissions(Activity act, String[] permissions, int code) {
        act.requestPermissions(permissions, code);
    }
}
