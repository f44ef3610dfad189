package unnamed;

import java.util.Iterator;

/** Base of the read-only iterators of the decompiled internals: remove is not supported. */
public abstract class StateIterator implements Iterator {
    public StateIterator(byte kind) {
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
