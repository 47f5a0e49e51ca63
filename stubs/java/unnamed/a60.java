package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for AndroidX core's NotificationManagerCompat: a is the platform NotificationManager. */
public final class a60 {
    public final NotificationManager a;

    public a60(Context ctx) {
        this.a = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
