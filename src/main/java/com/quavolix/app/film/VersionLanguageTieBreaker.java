/*
 * Wraps a primary comparator and breaks its ties by language in ascending order. A missing
 * language counts as an empty string, so it sorts before any named language.
 */
package com.quavolix.app.film;

import java.util.Comparator;

import unnamed.ComparisonUtils;

public final class VersionLanguageTieBreaker<T> implements Comparator {
    /**
     * This is the primary comparator, the quality order in VersionChoice.visible, and it decides
     * first.
     */
    final Comparator byQuality;

    public VersionLanguageTieBreaker(Comparator byQuality) {
        this.byQuality = byQuality;
    }

    @Override
    public final int compare(Object first, Object second) {
        int compare = this.byQuality.compare(first, second);
        if (compare != 0) {
            return compare;
        }
        // The language is consulted only when the primary comparator returns 0.
        String language = ((FilmRepository.FilmVersion) first).getLanguage();
        String firstLanguage = language == null ? "" : language;
        String secondLanguage = ((FilmRepository.FilmVersion) second).getLanguage();
        return ComparisonUtils.compareValues(firstLanguage, secondLanguage != null ? secondLanguage : "");
    }
}
