/*
 * Static wrappers that hand straight on to Kotlin's SetsKt; plus and minus return new sets and
 * leave the given one unchanged.
 */
package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Set builders and set arithmetic of the Kotlin standard library. */
public final class SetOps {
    private SetOps() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return SetsKt.setOf(elements);
    }

    public static <T> Set<T> plus(Set<? extends T> set, Iterable<? extends T> elements) {
        return SetsKt.plus(set, elements);
    }

    /**
     * Adding an element that is already present gives a set equal to the original, since a set
     * holds no duplicates.
     */
    public static <T> Set<T> plus(Set<? extends T> set, T element) {
        return SetsKt.plus(set, element);
    }

    public static <T> Set<T> minus(Set<? extends T> set, T element) {
        return SetsKt.minus(set, element);
    }
}
