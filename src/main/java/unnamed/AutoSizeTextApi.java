/*
 * Declares uniform auto-size text setup, with a flag true on API 27 and later.
 */
package unnamed;

import android.os.Build;

public interface AutoSizeTextApi {
    public static final boolean isAutoSizeUniformSupported = Build.VERSION.SDK_INT >= 27;

    void setAutoSizeTextTypeUniformWithConfiguration(int autoSizeMinTextSize, int autoSizeMaxTextSize, int autoSizeStepGranularity, int unit);
}
