/*
 * Stores a growable list of primitive longs and boxes them to Long only at the java.util.List
 * boundary. Only the first size slots of array hold values, and the array can be longer than size.
 * Every mutator first calls ensureMutable from FreezableList, and structural changes increment
 * modCount so iterators can detect them. EMPTY_LIST is a frozen, shared empty instance.
 */
package unnamed;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;
import kotlin.text.Charsets;

public final class LongArrayList extends FreezableList implements RandomAccess, PrimitiveLongList
{
    /**
     * Built with mutable=false, so any mutation through it fails in ensureMutable.
     */
    public static final LongArrayList EMPTY_LIST;
    public static final long[] EMPTY_ARRAY;
    /**
     * Capacity is array.length and is never less than size. Slots beyond size may hold stale
     * values.
     */
    public long[] array;
    public int size;
    
    /**
     * The given array becomes the backing store directly, and size must not exceed its length.
     */
    public LongArrayList(final long[] array, final int size, final boolean mutable) {
        super(mutable);
        this.array = array;
        this.size = size;
    }
    
    /**
     * Reads without boxing. The same bounds check as get() applies.
     */
    public final long getLong(final int index) {
        this.checkIndex(index);
        return this.array[index];
    }
    
    @Override
    public final boolean contains(final Object o) {
        return this.indexOf(o) != -1;
    }
    
    /**
     * Valid indices run from 0 to size-1. On an empty list every index fails.
     */
    public final void checkIndex(final int index) {
        if (index < 0 || index >= this.size) {
            Failures.outOfBounds(ListUtilsKt.formatIndexMessage(this.size, index, (byte)13, "Index:", ", Size:"));
        }
    }
    
    /**
     * Makes a mutable copy with the same elements and a larger capacity. For example, a list of
     * size 3 copied with capacity 20 gets a 20-slot array whose first 3 slots hold values. A
     * capacity below size is rejected. Capacity 0 reuses EMPTY_ARRAY, which is only reachable when
     * size is 0.
     */
    @Override
    public final CopyableList copyWithCapacity(final int size) {
        if (size < this.size) {
            ArgumentChecks.fail();
            return null;
        }
        long[] array;
        if (size == 0) {
            array = LongArrayList.EMPTY_ARRAY;
        }
        else {
            array = Arrays.copyOf(this.array, size);
        }
        return new LongArrayList(array, this.size, true);
    }
    
    /**
     * For another LongArrayList it compares only the first size slots, so capacity and stale tail
     * values never affect equality. Any other list goes to the superclass comparison.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this != o) {
            if (!(o instanceof LongArrayList)) {
                return super.equals(o);
            }
            final LongArrayList list = (LongArrayList)o;
            if (this.size != list.size) {
                return false;
            }
            final long[] array = list.array;
            for (int i = 0; i < this.size; ++i) {
                if (this.array[i] != array[i]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Matches the java.util.List hash formula, using Long.hashCode for each element. For example,
     * the single element 1 gives 31*1 + 1 = 32.
     */
    @Override
    public final int hashCode() {
        int n = 1;
        for (int i = 0; i < this.size; ++i) {
            final long value = this.array[i];
            final Charset charset = Charsets.UTF_8;
            n = n * 31 + (int)(value ^ value >>> 32);
        }
        return n;
    }
    
    /**
     * Only a Long can match. An Integer 5 returns -1 even when 5L is stored.
     */
    @Override
    public final int indexOf(final Object o) {
        if (o instanceof Long) {
            final long longValue = (long)o;
            for (int size = this.size, i = 0; i < size; ++i) {
                if (this.array[i] == longValue) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Shifts the tail left by one and leaves the old last slot holding a stale copy. Returns the
     * removed value boxed.
     */
    @Override
    public final Object remove(final int i) {
        this.ensureMutable();
        this.checkIndex(i);
        final long[] array = this.array;
        final long n = array[i];
        final int size = this.size;
        if (i < size - 1) {
            System.arraycopy(array, i + 1, array, i, size - i - 1);
        }
        --this.size;
        ++super.modCount;
        return n;
    }
    
    /**
     * The range is half-open [n, n2). For example, with size 5, n=1 and n2=3, the last two
     * elements move down to index 1 and size becomes 3. Equal bounds remove nothing but still bump
     * modCount.
     */
    @Override
    public final void removeRange(final int n, final int n2) {
        this.ensureMutable();
        if (n2 >= n) {
            final long[] array = this.array;
            System.arraycopy(array, n2, array, n, this.size - n2);
            this.size -= n2 - n;
            ++super.modCount;
            return;
        }
        Failures.outOfBounds("toIndex < fromIndex");
    }
    
    /**
     * Replaces a value in place, so modCount is not changed. Unboxing happens before
     * ensureMutable, so null throws before the mutability check.
     */
    @Override
    public final Object set(final int n, final Object o) {
        final long longValue = (long)o;
        this.ensureMutable();
        this.checkIndex(n);
        final long[] array = this.array;
        final long n2 = array[n];
        array[n] = longValue;
        return n2;
    }
    
    @Override
    public final int size() {
        return this.size;
    }
    
    /**
     * Grows to max(length*3/2+1, 10). For example, capacity 0 becomes 10, and 10 becomes 16.
     */
    @Override
    public final boolean add(final Object o) {
        final long longValue = (long)o;
        this.ensureMutable();
        final int size = this.size;
        long[] array = this.array;
        if (size == array.length) {
            final long[] array2 = new long[Math.max(array.length * 3 / 2 + 1, 10)];
            System.arraycopy(this.array, 0, array2, 0, this.size);
            array = (this.array = array2);
        }
        array[this.size++] = longValue;
        ++super.modCount;
        return true;
    }
    
    /**
     * Index size is allowed and appends. When the array is full, it copies the two halves into a
     * new array around the gap, so the data is copied only once.
     */
    @Override
    public final void add(final int n, final Object o) {
        final long longValue = (long)o;
        this.ensureMutable();
        if (n >= 0) {
            final int size = this.size;
            if (n <= size) {
                final int n2 = n + 1;
                final long[] array = this.array;
                if (size < array.length) {
                    System.arraycopy(array, n, array, n2, size - n);
                }
                else {
                    final long[] array2 = new long[Math.max(array.length * 3 / 2 + 1, 10)];
                    System.arraycopy(this.array, 0, array2, 0, n);
                    System.arraycopy(this.array, n, array2, n2, this.size - n);
                    this.array = array2;
                }
                this.array[n] = longValue;
                ++this.size;
                ++super.modCount;
                return;
            }
        }
        Failures.outOfBounds(ListUtilsKt.formatIndexMessage(this.size, n, (byte)13, "Index:", ", Size:"));
    }
    
    @Override
    public final Object get(final int index) {
        this.checkIndex(index);
        return this.array[index];
    }
    
    static {
        EMPTY_ARRAY = new long[0];
        EMPTY_LIST = new LongArrayList(LongArrayList.EMPTY_ARRAY, 0, false);
    }
    
    /**
     * Calling getClass on the collection forces a NullPointerException for a null argument.
     * Another LongArrayList is bulk-copied, and any other collection goes through the superclass
     * one element at a time.
     */
    @Override
    public final boolean addAll(final Collection collection) {
        this.ensureMutable();
        final Charset charset = Charsets.UTF_8;
        collection.getClass();
        if (!(collection instanceof LongArrayList)) {
            return super.addAll(collection);
        }
        final LongArrayList list = (LongArrayList)collection;
        final int size = list.size;
        if (size == 0) {
            return false;
        }
        final int size2 = this.size;
        // Rejects a combined size that would overflow int before any array is allocated.
        if (Integer.MAX_VALUE - size2 < size) {
            throw new OutOfMemoryError();
        }
        final int i = size2 + size;
        long[] array = this.array;
        // Grows to exactly the needed size, not by the 1.5x step used in add.
        if (i > array.length) {
            array = Arrays.copyOf(array, i);
            this.array = array;
        }
        System.arraycopy(list.array, 0, array, this.size, list.size);
        this.size = i;
        ++super.modCount;
        return true;
    }
}
