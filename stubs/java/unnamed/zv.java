package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Stand-in for the build's outlined API 26+ calls: audio focus requests and notification channels. */
public final class zv {
    private zv() {}

    /** The outlined class check before a channel is made; the host has nothing to check. */
    public static void B() {
    }

    /** An order or driver channel, shown at high importance. */
    public static NotificationChannel c(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void r(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /** The tracking channel, quiet at low importance. */
    public static NotificationChannel b(String name) {
        return new NotificationChannel("hx_tracking", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void C(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** Speech ducks other sound for a while. */
    public static AudioFocusRequest.Builder g() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static void D(AudioManager am, AudioFocusRequest request) {
        am.requestAudioFocus(request);
    }

    public static void w(AudioManager am, AudioFocusRequest request) {
        am.abandonAudioFocusRequest(request);
    }
}
