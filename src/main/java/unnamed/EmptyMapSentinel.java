package unnamed;

import java.util.Map;

/** The shared empty map of the Kotlin standard library. */
public final class EmptyMapSentinel {
    @SuppressWarnings("rawtypes")
    public static final Map INSTANCE = kotlin.collections.MapsKt.emptyMap();

    private EmptyMapSentinel() {
    }
}
