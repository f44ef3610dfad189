/*
 * Orders messages by date, newest first.
 */
package com.quavolix.app.licence;

import java.util.Comparator;

import unnamed.ComparisonUtils;

/**
 * Trie les messages de la date la plus récente à la plus ancienne.
 */
public final class DateDescendingComparator<T> implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // The operands go to ComparisonUtils.compareValues in reverse, second message first, which flips the order.
        return ComparisonUtils.compareValues(((MessageServeur) obj2).getDate(), ((MessageServeur) obj).getDate());
    }
}
