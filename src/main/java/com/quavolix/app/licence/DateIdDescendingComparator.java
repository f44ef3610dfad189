/*
 * Chains a given comparator with an id tie-break, in reverse order.
 */
package com.quavolix.app.licence;

import java.util.Comparator;

import unnamed.ComparisonUtils;

/**
 * Applique le comparateur donné, puis départage par {@code id} décroissant.
 */
public final class DateIdDescendingComparator<T> implements Comparator {
    final Comparator comparer;

    public DateIdDescendingComparator(Comparator comparer) {
        this.comparer = comparer;
    }

    @Override
    public final int compare(Object left, Object right) {
        int result = comparer.compare(left, right);
        // The id is used only when the wrapped comparator returns 0. The ids are passed right
        // before left, as in DateDescendingComparator.
        return result != 0 ? result : ComparisonUtils.compareValues(((MessageServeur) right).getId(), ((MessageServeur) left).getId());
    }
}
