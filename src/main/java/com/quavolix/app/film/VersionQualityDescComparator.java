/*
 * Orders film versions by quality rank, descending, by comparing the second version's rank against
 * the first's.
 */
package com.quavolix.app.film;

import java.util.Comparator;

import unnamed.ComparisonUtils;

public final class VersionQualityDescComparator<T> implements Comparator {
    // Higher quality rank first.
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonUtils.compareValues(((FilmRepository.FilmVersion) second).getQuality().getRank(), ((FilmRepository.FilmVersion) first).getQuality().getRank());
    }
}
