/*
 * Base for builders that append non-null elements to a growable Object array; contents holds the
 * elements and size counts the filled slots. ensureCapacity grows the array through
 * expandedCapacity. When forceCopy is set, the next ensureCapacity copies the array even if it is
 * large enough, then clears the flag.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;

public abstract class ArrayBuilder {
    public boolean forceCopy;
    public Object[] contents;
    public int size;

    public ArrayBuilder(int i) {
        EqualsUtil.checkNonNegative(i, "initialCapacity");
        this.contents = new Object[i];
        this.size = 0;
    }

    public ArrayBuilder add(Object obj) {
        appendElement(obj);
        return this;
    }

    public final void addAll(Iterable objects) {
        if (objects instanceof Collection) {
            Collection collection = (Collection) objects;
            ensureCapacity(collection.size());
            if (collection instanceof CopyableCollection) {
                // A CopyableCollection writes straight into contents from index size and returns
                // the new size; the capacity was reserved just above.
                this.size = ((CopyableCollection) collection).copyIntoArray(this.size, this.contents);
                return;
            }
        }
        for (Object obj : objects) {
            add(obj);
        }
    }

    public final void appendElement(Object obj) {
        // Null elements are rejected with NullPointerException before the array is touched.
        obj.getClass();
        ensureCapacity(1);
        Object[] objArr = this.contents;
        int i = this.size;
        this.size = i + 1;
        objArr[i] = obj;
    }

    public final void ensureCapacity(int i) {
        int length = this.contents.length;
        int newCapacity = expandedCapacity(length, this.size + i);
        if (newCapacity <= length && !this.forceCopy) {
            return;
        }
        this.contents = Arrays.copyOf(this.contents, newCapacity);
        this.forceCopy = false;
    }

    public static int expandedCapacity(int i, int i2) {
        if (i2 < 0) {
            // A negative required count means size plus the request overflowed int.
            ErreurImpossible.throwIllegalState("cannot store more than MAX_VALUE elements");
            return 0;
        }
        if (i2 <= i) {
            return i;
        }
        // Growth is about 1.5 times plus one, so length 4 needing 5 gives 7. If that is still
        // short, the next power of two above required - 1 is used, so length 4 needing 20 gives
        // 32.
        int i3 = i + (i >> 1) + 1;
        if (i3 < i2) {
            i3 = Integer.highestOneBit(i2 - 1) << 1;
        }
        // Overflow in the growth arithmetic is capped at Integer.MAX_VALUE.
        if (i3 < 0) {
            return Integer.MAX_VALUE;
        }
        return i3;
    }
}
