/*
 * An iterator whose behaviour is fixed by the constructor used. Wrapping a plain iterator, it
 * pairs each element with its running index as an IndexedValue. Built from a CountedList, it
 * yields at most count elements of that list's source, counting position down to zero. Removal is
 * refused in both modes.
 */
package unnamed;

import java.util.Iterator;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class ReadOnlyIterator implements Iterator, KMappedMarker {
    public final byte mode;
    public final Iterator source;
    public int position;

    public ReadOnlyIterator(Iterator itr) {
        this.mode = 0;
        // Calling getClass makes a null iterator fail here with a NullPointerException rather than
        // on first use.
        itr.getClass();
        this.source = itr;
    }

    @Override
    public final boolean hasNext() {
        switch (this.mode) {
            case 0:
                return this.source.hasNext();
            default:
                // Stops once the remaining count reaches zero, even if the source has more
                // elements; a starting count of zero or less yields nothing.
                return this.position > 0 && this.source.hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (this.mode) {
            case 0:
                // position counts the elements returned so far. Once it wraps past
                // Integer.MAX_VALUE it turns negative, and the overflow helper is called instead
                // of emitting a negative index.
                int i = this.position;
                this.position = i + 1;
                if (i < 0) {
                    ArrayUtils.throwIndexOverflow();
                    throw null;
                }
                return new IndexedValue(i, this.source.next());
            default:
                int i2 = this.position;
                if (i2 == 0) {
                    Exhausted.noSuchElement();
                    return null;
                }
                this.position = i2 - 1;
                return this.source.next();
        }
    }

    @Override
    public final void remove() {
        switch (this.mode) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public ReadOnlyIterator(CountedList handler) {
        this.mode = 1;
        // In this mode position holds how many elements may still be returned, starting from the
        // handler's count.
        this.position = handler.count;
        this.source = handler.source.iterator();
    }
}
