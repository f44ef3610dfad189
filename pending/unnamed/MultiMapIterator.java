/*
 * Yields every value in a MultiValueMap by walking the owner's key-to-collection entries and,
 * within each entry, that entry's collection. When the current collection's iterator runs out,
 * next moves on to the following entry. remove deletes through the value iterator and keeps the
 * owner in step by dropping entries that become empty and decrementing its totalSize.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class MultiMapIterator implements Iterator {
    public final MultiValueMap owner;
    public final Iterator entryIterator;
    public Collection currentCollection;
    public Iterator valueIterator;
    public Object currentKey;

    public MultiMapIterator(MultiValueMap owner) {
        super();
        this.owner = owner;
        this.entryIterator = owner.map.entrySet().iterator();
        this.currentKey = null;
        this.currentCollection = null;
        // Starting with an empty iterator makes the first next() load the first entry's
        // collection.
        this.valueIterator = EmptyIterator.INSTANCE;
    }

    @Override
    public final boolean hasNext() {
        return this.entryIterator.hasNext() || this.valueIterator.hasNext();
    }

    @Override
    public final Object next() {
        // A new entry is loaded only when the current collection has no values left.
        if (!this.valueIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)this.entryIterator.next();
            this.currentKey = entry.getKey();
            Collection collection = (Collection)entry.getValue();
            this.currentCollection = collection;
            this.valueIterator = collection.iterator();
        }

        return this.valueIterator.next();
    }

    @Override
    public final void remove() {
        // Removes the value most recently returned by next().
        this.valueIterator.remove();
        Collection collection = this.currentCollection;
        Objects.requireNonNull(collection);
        // Removing the last value of a collection also drops its key from the map.
        if (collection.isEmpty()) {
            this.entryIterator.remove();
        }

        // The owner's totalSize falls by one for each removed value, so it keeps counting values
        // rather than keys.
        --this.owner.totalSize;
    }
}
