package unnamed;

import java.util.Set;

/** The shared empty set of the Kotlin standard library. */
public final class EmptySet {
    @SuppressWarnings("rawtypes")
    public static final Set INSTANCE = kotlin.collections.SetsKt.emptySet();

    private EmptySet() {
    }
}
