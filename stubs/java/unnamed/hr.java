package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Stand-in for Google Play services' availability check, read from the installed services package. */
public final class hr {
    public static final hr e = new hr();

    /** 0 when available, 1 when missing, 2 when older than minVersion. */
    public int b(Context ctx, int minVersion) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return info.getLongVersionCode() >= minVersion ? 0 : 2;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
