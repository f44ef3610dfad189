/*
 * An integer range whose equality, hash and text depend only on first and last; the step plays no
 * part, so 1..9 with step 1 equals 1..9 with step 2.
 */
package unnamed;

public final class IntRange extends kotlin.ranges.IntProgression {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Any two empty ranges count as equal, so 5..3 equals EMPTY, which is 1..0.
            if (!isEmpty() || !((IntRange) obj).isEmpty()) {
                IntRange intRange = (IntRange) obj;
                if (getFirst() != intRange.getFirst() || getLast() != intRange.getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // For 2..5 this gives 2 * 31 + 5 = 67; every empty range hashes to -1, in line with
        // equals.
        return (getFirst() * 31) + getLast();
    }

    @Override
    public final boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public final String toString() {
        return getFirst() + ".." + getLast();
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
