/*
 * Stand-in for androidx.work's PreferenceUtils (androidx.work is not served here): the mapping of a
 * stored time the project's observer calls; a missing value reads as 0.
 */
package androidx.work.impl.utils;

public final class PreferenceUtils {
    private PreferenceUtils() {
    }

    public static long a(Long value) {
        return value != null ? value : 0L;
    }
}
