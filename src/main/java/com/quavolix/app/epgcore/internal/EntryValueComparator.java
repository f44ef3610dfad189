/*
 * Orders map entries by their Integer value so that RangsGuide.signature lists sources from best
 * to worst rank; any other element type fails the cast inside compare.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Comparator;
import java.util.Map;

import unnamed.ComparisonUtils;

// Compare des entrées de map par leur valeur entière.
public final class EntryValueComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        Integer num1 = (Integer) ((Map.Entry) a).getValue();
        Integer num2 = (Integer) ((Map.Entry) b).getValue();
        return ComparisonUtils.compareValues(num1, num2);
    }
}
