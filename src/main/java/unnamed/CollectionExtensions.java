/*
 * Adds every element of an Iterable to a collection, handing on to the Kotlin standard library.
 */
package unnamed;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class CollectionExtensions {
    private CollectionExtensions() {
    }

    public static boolean addAll(Collection collection, Iterable elements) {
        return CollectionsKt.addAll(collection, elements);
    }
}
