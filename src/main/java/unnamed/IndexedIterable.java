/*
 * The elements of an Iterable with their index, as kotlin.collections.withIndex gives them.
 */
package unnamed;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;

public final class IndexedIterable implements Iterable {
    public final Iterable source;

    public IndexedIterable(Iterable source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return CollectionsKt.withIndex(source).iterator();
    }
}
