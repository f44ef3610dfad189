/*
 * Read-only list view of every second slot of a shared array, starting at slot 0 or slot 1.
 */
package unnamed;

import java.util.Objects;

public final class InterleavedList extends ImmutableList {
    public final transient Object[] elements;
    public final transient boolean oddOffset;
    public final transient int length;

    public final int size() {
        return this.length;
    }

    public final boolean isPartialView() {
        return true;
    }

    public final Object get(int index) {
        Assertions.checkIndex(index, this.length);
        // Index 2 reads slot 4, or slot 5 when oddOffset is set.
        int idx = index * 2 + (this.oddOffset ? 1 : 0);
        Object element = this.elements[idx];
        // A null slot throws NullPointerException instead of being returned.
        Objects.requireNonNull(element);
        return element;
    }

    public InterleavedList(Object[] elements, int startOffset, int length) {
        this.elements = elements;
        boolean odd;
        // Any nonzero offset, 1 or 3 alike, selects the odd slots.
        if (startOffset != 0) {
            odd = true;
        } else {
            odd = false;
        }

        this.oddOffset = odd;
        this.length = length;
    }
}
