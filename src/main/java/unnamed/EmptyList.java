package unnamed;

import java.util.List;

/** The shared empty list of the Kotlin standard library. */
public final class EmptyList {
    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = kotlin.collections.CollectionsKt.emptyList();

    private EmptyList() {
    }
}
