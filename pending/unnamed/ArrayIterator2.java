/*
 * Walks an IndexedSequence from position 0 up to its length, fetching each element with elementAt.
 * Removal is refused.
 */
package unnamed;

import java.util.Iterator;

public final class ArrayIterator2 implements Iterator {
    public int index;
    public final int size;
    public final IndexedSequence source;

    public ArrayIterator2(IndexedSequence vector) {
        this.source = vector;
        this.index = 0;
        // The length is read once and kept final, so later changes to the sequence's length do not
        // move the end of the iteration.
        this.size = vector.length();
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final Object next() {
        int i = this.index;
        if (i < this.size) {
            this.index = i + 1;
            return this.source.elementAt(i);
        }
        Exhausted.noSuchElement();
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
