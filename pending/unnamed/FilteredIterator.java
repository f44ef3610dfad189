/*
 * Lazily yields only the items of a source iterator that pass a filter: an ItemPredicate in mode
 * 0, or membership in a FilterSource's accepted collection in mode 1, iterating that source's
 * items. hasNext looks ahead one element, buffers it in nextValue and records progress in state.
 * next takes the buffered element and resets state, so the following hasNext searches again.
 */
package unnamed;

import java.util.Iterator;

public final class FilteredIterator extends StateIterator {
    public Iterator source;
    public Object filter;
    public Object nextValue;
    public byte mode;
    /**
     * Starts at 2, the same value that next assigns after handing out an element.
     */
    public int state = 2;

    public FilteredIterator(Iterator itr, ItemPredicate filter) {
        this();
        this.mode = 0;
        this.source = itr;
        this.filter = filter;
    }

    public FilteredIterator(FilterSource filterSource) {
        this();
        this.mode = 1;
        this.filter = filterSource;
        this.source = filterSource.items.iterator();
    }

    @Override
    public final boolean hasNext() {
        // State 4 means a search is in progress. Seeing it here means hasNext was re-entered, for
        // example from inside the filter, or an earlier search threw and left state at 4; the
        // check rejects both cases.
        Assertions.checkState(this.state != 4);
        switch (PaintFactory.ordinal(this.state)) {
            case 0:
                return true;
            case 2:
                return false;
            default:
                // Set before searching so re-entry is caught. It is overwritten with 3 when the
                // source runs out or with 1 when a match is found.
                this.state = 4;
                Object obj = null;
                switch (this.mode) {
                    case 0:
                        while (true) {
                            if (this.source.hasNext()) {
                                Object next = this.source.next();
                                if (((ItemPredicate) this.filter).apply(next)) {
                                    obj = next;
                                    break;
                                }
                            } else {
                                this.state = 3;
                                break;
                            }
                        }
                        break;
                    default:
                        while (true) {
                            if (this.source.hasNext()) {
                                Object next2 = this.source.next();
                                if (((FilterSource) this.filter).accepted.contains(next2)) {
                                    obj = next2;
                                    break;
                                }
                            } else {
                                this.state = 3;
                                break;
                            }
                        }
                        break;
                }
                // When the source ran out, obj is still null, so nextValue holds null and state
                // keeps the value 3.
                this.nextValue = obj;
                if (this.state != 3) {
                    this.state = 1;
                    return true;
                }
                return false;
        }
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            this.state = 2;
            Object obj = this.nextValue;
            // Clearing the buffer drops the iterator's reference to the element just returned.
            this.nextValue = null;
            return obj;
        }
        Exhausted.noSuchElement();
        return null;
    }

    public FilteredIterator() {
        super((byte) 0);
    }
}
