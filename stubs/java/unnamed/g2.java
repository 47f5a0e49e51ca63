package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Stand-in for AndroidX core's startForegroundService. */
public final class g2 {
    private g2() {}

    public static void q(Context ctx, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }
}
