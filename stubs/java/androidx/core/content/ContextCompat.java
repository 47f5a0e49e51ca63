package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/** Stand-in for AndroidX core's ContextCompat, made on the platform's own APIs. */
public class ContextCompat {
    /** 0 when granted, -1 when denied. */
    public static int checkSelfPermission(Context ctx, String permission) {
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context ctx, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }
}
