package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/** Stand-in for AndroidX core's permission calls, made on the platform's own APIs. */
public final class uq0 {
    private uq0() {}

    /** 0 when granted, -1 when denied. */
    public static int c(Context ctx, String permission) {
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Whether the system would show a rationale before asking again. */
    public static boolean B(Activity act, String permission) {
        return act.shouldShowRequestPermissionRationale(permission);
    }

    /** Shows the permission dialog; the answer reaches act.onRequestPermissionsResult. */
    public static void y(Activity act, String[] permissions, int code) {
        act.requestPermissions(permissions, code);
    }
}
