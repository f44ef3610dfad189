/*
 * Builds immutable hash sets from arrays and collections, dropping duplicates with an
 * open-addressing table and returning an empty, single-element or table-backed set by the count of
 * distinct elements. The sum of element hash codes is kept with the table, so two table-backed
 * sets can be found unequal from their hashes before a full comparison. A list view is built on
 * first request and cached.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

public abstract class ImmutableSet extends BaseImmutableCollection implements Set {
    public static final int BASE_FLAG = 0;
    public transient ImmutableListBase cachedAsList;

    /**
     * Returns a power-of-two size whose 0.7 load factor covers n, with n raised to at least 2; for
     * n=12, highestOneBit(11)<<1 gives 16, and since 16*0.7=11.2 is below 12 it doubles to 32.
     */
    public static int tableSizeFor(int n) {
        n = Math.max(n, 2);
        boolean fits = false;
        if (n < 751619276) {
            int size = Integer.highestOneBit(n - 1) << 1;
            while (((double) size) * 0.7d < ((double) n)) {
                size <<= 1;
            }
            return size;
        }
        // Past the doubling range the size is capped at 2^30, and the check receives false once n
        // reaches 2^30.
        if (n < 1073741824) {
            fits = true;
        }
        CollectUtil.check("collection too large", fits);
        return 1073741824;
    }

    /**
     * Reads only the first n slots of elements and rewrites that array in place: distinct elements
     * move to the front in first-seen order and the rest of those n slots become null. A null
     * element is passed to Checks.failNull with its index.
     */
    public static ImmutableSet create(int n, Object... elements) {
        if (n == 0) {
            return HashTableSet.EMPTY;
        }
        if (n != 1) {
            int tableSize = tableSizeFor(n);
            Object[] table = new Object[tableSize];
            int mask = tableSize - 1;
            int index = 0;
            int hashSum = 0;
            int uniqueCount = 0;
            // Open addressing: each distinct element is kept once and moved to the front of the input array.
            while (index < n) {
                int hash;
                int probe;
                Object element = elements[index];
                if (element == null) {
                    Checks.failNull(TextUtil.concat(index, "at index "));
                    return null;
                }
                hash = element.hashCode();
                probe = CollectUtil.mixHash(hash);
                while (true) {
                    // Masking wraps the probe, so stepping past the last slot continues at slot 0.
                    probe &= mask;
                    Object existing = table[probe];
                    if (existing != null) {
                        if (existing.equals(element)) {
                            break;
                        }
                        probe++;
                    } else {
                        elements[uniqueCount] = element;
                        table[probe] = element;
                        // Only distinct elements add to hashSum, matching the Set rule that a
                        // set's hash is the sum of its elements' hashes.
                        hashSum += hash;
                        uniqueCount++;
                        break;
                    }
                }
                index++;
            }
            Arrays.fill(elements, uniqueCount, n, null);
            if (uniqueCount == 1) {
                Object element = elements[0];
                Objects.requireNonNull(element);
                return new SingleElementSet(element);
            }
            // Rebuild with a smaller table when many duplicates were dropped.
            if (tableSizeFor(uniqueCount) < tableSize / 2) {
                // For n=20 the table has 32 slots; if only 5 are distinct, tableSizeFor(5) is 8,
                // which is below 16, so the set is rebuilt from the compacted front of the array.
                return create(uniqueCount, elements);
            }
            // The array is trimmed only when distinct elements fill less than three quarters of
            // it: for length 8 the bound is 4+2=6, so 5 distinct elements get a 5-slot copy.
            if (uniqueCount < (elements.length >> 1) + (elements.length >> 2)) {
                elements = Arrays.copyOf(elements, uniqueCount);
            }
            return new HashTableSet(hashSum, mask, uniqueCount, elements, table);
        }
        Object only = elements[0];
        Objects.requireNonNull(only);
        return new SingleElementSet(only);
    }

    public static ImmutableSet copyOf(Collection collection) {
        if ((collection instanceof ImmutableSet) && !(collection instanceof SortedSet)) {
            ImmutableSet immutableSet = (ImmutableSet) collection;
            if (!immutableSet.isPartial()) {
                return immutableSet;
            }
        }
        Object[] elements = collection.toArray();
        return create(elements.length, elements);
    }

    @Override
    public ImmutableListBase asImmutableList() {
        // The field is transient, so after deserialization it is null and the list is built again
        // on the next call.
        ImmutableListBase list = this.cachedAsList;
        if (list == null) {
            list = createAsList();
            this.cachedAsList = list;
        }
        return list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // When both sides are table-backed, a differing stored hash proves the sets unequal; every
        // other case is decided by SetSupport.
        if ((obj instanceof ImmutableSet) && (this instanceof HashTableSet) && (((ImmutableSet) obj) instanceof HashTableSet)) {
            int hashCode = obj.hashCode();
            if (((HashTableSet) this).hash != hashCode) {
                return false;
            }
        }
        return SetSupport.equalsImpl(this, obj);
    }

    @Override
    public int hashCode() {
        return SetSupport.hashCodeImpl(this);
    }

    public ImmutableListBase createAsList() {
        Object[] array = toArray(BaseImmutableCollection.EMPTY_ARRAY);
        ListItr emptyItr = ImmutableListBase.EMPTY_ITR;
        return ImmutableListBase.fromArray(array.length, array);
    }
}
