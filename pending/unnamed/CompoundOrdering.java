/*
 * Orders two objects by asking a fixed sequence of comparators in turn and returning the first
 * nonzero answer, or zero when all of them tie. The same array drives equality, hashing and the
 * printed form, so two instances are equal only when their arrays hold equal comparators in the
 * same order.
 */
package unnamed;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public final class CompoundOrdering extends BaseOrdering implements Serializable {
    public final Comparator[] comparators;

    public CompoundOrdering(KeyComparator first, KeyComparator second) {
        super(0);
        this.comparators = new Comparator[]{first, second};
    }

    @Override
    public final int compare(Object left, Object right) {
        int i = 0;
        while (true) {
            Comparator[] comparators = this.comparators;
            if (i >= comparators.length) {
                return 0;
            }
            // With results 0 then -3, the tie falls through and -3 is returned; a later comparator
            // runs only after every earlier one has tied.
            int compare = comparators[i].compare(left, right);
            if (compare != 0) {
                return compare;
            }
            i++;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CompoundOrdering) {
            return Arrays.equals(this.comparators, ((CompoundOrdering) obj).comparators);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.comparators);
    }

    @Override
    public final String toString() {
        return BuilderText.appendAndBuild(new StringBuilder("Ordering.compound("), Arrays.toString(this.comparators), ")");
    }
}
