package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for AndroidX core's NotificationManagerCompat, asking the platform NotificationManager. */
public final class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context ctx) {
        this.manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context ctx) {
        return new NotificationManagerCompat(ctx);
    }

    /**
     * No app-ops fallback below API 24, unlike AndroidX.
     */
    public boolean areNotificationsEnabled() {
        return manager.areNotificationsEnabled();
    }
}
