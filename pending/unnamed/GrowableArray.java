/*
 * Stores entries in an AtomicReferenceArray that is swapped for a larger copy when set targets an
 * index past its length. A read past the current length returns null. The field is volatile, so
 * readers see the newest array.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class GrowableArray {
    private volatile AtomicReferenceArray array;

    public final int size() {
        return this.array.length();
    }

    public final Object get(int i) {
        AtomicReferenceArray atomicReferenceArray = this.array;
        if (i < atomicReferenceArray.length()) {
            return atomicReferenceArray.get(i);
        }
        return null;
    }

    public final void set(int i, ArrayEntry entry) {
        AtomicReferenceArray atomicReferenceArray = this.array;
        int length = atomicReferenceArray.length();
        if (i < length) {
            atomicReferenceArray.set(i, entry);
            return;
        }
        // The new length is the larger of double the old length and index plus one. With length 4,
        // index 5 gives 8 and index 10 gives 11; with length 0 it is always index plus one.
        int i2 = i + 1;
        int i3 = length * 2;
        if (i2 >= i3) {
            i3 = i2;
        }
        AtomicReferenceArray atomicReferenceArray2 = new AtomicReferenceArray(i3);
        for (int i4 = 0; i4 < length; i4++) {
            atomicReferenceArray2.set(i4, atomicReferenceArray.get(i4));
        }
        atomicReferenceArray2.set(i, entry);
        this.array = atomicReferenceArray2;
    }

    public GrowableArray(int i) {
        this.array = new AtomicReferenceArray(i);
    }
}
