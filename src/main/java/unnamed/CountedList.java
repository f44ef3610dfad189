package unnamed;

import kotlin.sequences.Sequence;

/** A sequence cut to its first count elements; ReadOnlyIterator walks it. */
public final class CountedList {
    public final Sequence source;
    public final int count;

    public CountedList(Sequence source, int count) {
        this.source = source;
        this.count = count;
    }
}
