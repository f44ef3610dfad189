/*
 * Sorts seasons with a comparator built from two key functions, and exposes the two
 * sort keys as static helpers: whether a season is special, and its number.
 */
package com.quavolix.app.ui.series;

import com.quavolix.app.series.SeriesRepository;

import java.util.List;

import unnamed.CollectionUtils;
import unnamed.MediaUtil;

/** Ordre des saisons : les saisons régulières d'abord, les spéciales ensuite. */
public final class SeasonOrder {

    public static final SeasonOrder INSTANCE = new SeasonOrder();

    private SeasonOrder() {
    }

    public static Comparable seasonNumberKey(SeriesRepository.Season season) {
        return regularFirst$lambda$1(season);
    }

    public static Comparable isSpecialSeason(SeriesRepository.Season season) {
        return regularFirst$lambda$0(season);
    }

    public final List<SeriesRepository.Season> regularFirst(List<SeriesRepository.Season> seasons) {
        return CollectionUtils.sortedWith(seasons, MediaUtil.createRequirement(s -> isSpecialSeason((SeriesRepository.Season) s), s -> seasonNumberKey((SeriesRepository.Season) s)));
    }

    // Clé de tri : vrai pour une saison spéciale (numéro inférieur à 1).
    private static final Comparable regularFirst$lambda$0(SeriesRepository.Season s) {
        // Numbers 0 and below count as special; because Boolean compares false before true, this
        // key puts regular seasons first in an ascending sort.
        return s.getNumber() < 1;
    }

    // Clé de tri : le numéro de la saison.
    private static final Comparable regularFirst$lambda$1(SeriesRepository.Season s) {
        // Boxed Integer key; in ascending order season 1 comes before season 2.
        return s.getNumber();
    }

}
