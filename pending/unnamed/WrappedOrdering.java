/*
 * Adapts one OrderingComparator to the BaseOrdering type, passing compare, hashCode and toString
 * straight through to it.
 */
package unnamed;

import java.io.Serializable;

public final class WrappedOrdering extends BaseOrdering implements Serializable {
    public final OrderingComparator ordering;

    public WrappedOrdering(OrderingComparator actual) {
        super(0);
        this.ordering = actual;
    }

    @Override
    public final int compare(Object left, Object right) {
        return this.ordering.compare(left, right);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof WrappedOrdering) {
            // Equality uses reference identity of the wrapped comparator, so wrappers around two
            // equal but distinct comparators are unequal.
            return this.ordering == ((WrappedOrdering) obj).ordering;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.ordering.hashCode();
    }

    @Override
    public final String toString() {
        return this.ordering.toString();
    }
}
