package unnamed;

import kotlin.collections.CollectionsKt;

/** Size hint of an iterable, from the Kotlin standard library. */
public final class IterableUtils {
    private IterableUtils() {
    }

    public static int collectionSizeOrDefault(Iterable<?> iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }
}
