/*
 * Adapts differently shaped sources to a single iterator() call. kind, fixed at construction, says
 * how source is read: as an array, an Iterable, an existing Iterator, a single value, a character
 * sequence, or another Sequence to be copied and sorted.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import kotlin.sequences.Sequence;

public final class MultiSourceIterable implements Sequence, Iterable {
    public final byte kind;
    public final Object source;

    public MultiSourceIterable(Object obj, byte kind) {
        this.kind = kind;
        this.source = obj;
    }

    @Override // kotlin.sequences.Sequence
    public final Iterator iterator() {
        // Each call builds a fresh iterator except case 3, which returns the stored Iterator
        // itself, so a second call continues from wherever the first left off.
        switch (this.kind) {
            case 0:
                return kotlin.jvm.internal.ArrayIteratorKt.iterator((Object[]) this.source);
            case 1:
                return ((Iterable) this.source).iterator();
            case 2:
                return new SourceIterator(this);
            case 3:
                return (Iterator) this.source;
            case 4:
                return Collections.singletonList(this.source).iterator();
            case 5: {
                // Sorted copy of the wrapped source
                Sequence nested = (Sequence) this.source;
                ArrayList list = new ArrayList<>();
                kotlin.sequences.SequencesKt.toCollection(nested, list);
                if (list.size() > 1) {
                    // Elements must be mutually Comparable or sort throws ClassCastException.
                    // Lists of zero or one element skip sorting, so those never need to be
                    // comparable.
                    Collections.sort(list);
                }
                return list.iterator();
            }
            // kind 6 and any other unlisted value treat source as a CharSequence.
            default:
                return kotlin.text.StringsKt.iterator((CharSequence) this.source);
        }
    }
}
