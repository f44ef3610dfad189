/*
 * Platform version tests of the Play services helpers (MediaUtil.isRestrictedWearable).
 */
package unnamed;

import android.os.Build;

public final class VersionChecks {
    private VersionChecks() {
    }

    /** Android 11 (API 30) or later. */
    public static boolean isRecentRelease() {
        return Build.VERSION.SDK_INT >= 30;
    }
}
