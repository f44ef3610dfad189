/*
 * A one-element read-only list from the Kotlin standard library, and a warning in the log.
 */
package unnamed;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionsFactory {
    private CollectionsFactory() {
    }

    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
