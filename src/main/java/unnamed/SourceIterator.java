/*
 * Iterator over an iterable source, taken when built.
 */
package unnamed;

import java.util.Iterator;

/**
 * Forwards hasNext and next to one iterator obtained at construction. It adds no remove, so
 * Iterator's default remove throws UnsupportedOperationException.
 */
public final class SourceIterator implements Iterator<Object> {
    private final Iterator<?> source;

    public SourceIterator(Iterable<?> source) {
        this.source = source.iterator();
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public Object next() {
        return source.next();
    }
}
