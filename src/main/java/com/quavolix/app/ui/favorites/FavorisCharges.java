/*
 * Loads a profile's favourites as presentation items in three sections: live TV, films and series.
 * The companion's lire does the work and returns an immutable holder. Each section is fetched from
 * the favourite store, and each id is resolved through the catalogue for the given profile. Films
 * alone are deduplicated by name and year.
 */
package com.quavolix.app.ui.favorites;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.catalog.CatalogKind;
import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.favorites.FavoriteStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;

/**
 * Favoris regroupés par section (TV, films, séries) en {@link CatalogItem} de
 * présentation, en lecture seule.
 */
public final class FavorisCharges {

    /**
     * Single instance, used as FavorisCharges.Companion.lire(...).
     */
    public static final Companion Companion = new Companion(null);

    private final List<CatalogItem> tv;
    private final List<CatalogItem> films;
    private final List<CatalogItem> series;

    public FavorisCharges(List<CatalogItem> tv, List<CatalogItem> films, List<CatalogItem> series) {
        this.tv = tv;
        this.films = films;
        this.series = series;
    }


    /**
     * Réduit les favoris aux trois sections.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Makes three separate favorites.items calls, one per kind, each with a lambda that
         * resolves an id through catalog.presentationItem for the same profile.
         */
        public static FavorisCharges lire(CatalogStore catalog, FavoriteStore favorites, String profile) {
            List<CatalogItem> tv = favorites.items(CatalogKind.LIVE,
                    (id) -> catalog.presentationItem(profile, CatalogKind.LIVE, id));
            List<CatalogItem> filmsBruts = favorites.items(CatalogKind.MOVIE,
                    (id) -> catalog.presentationItem(profile, CatalogKind.MOVIE, id));
            // Un même film (nom normalisé et année) n'est gardé qu'une fois.
            HashSet<String> vus = new HashSet<>();
            ArrayList<CatalogItem> films = new ArrayList<>();
            for (CatalogItem film : filmsBruts) {
                String annee = film.getYear();
                // The key is the trimmed, root-locale lowercased name, a bar, then the year, or
                // nothing when the year is null. So " Dune " with year 2021 gives "dune|2021".
                // HashSet.add returns false for a repeat, so only the first such film is kept, in
                // its original order.
                if (vus.add(StringUtils.trim(film.getName()).toString().toLowerCase(Locale.ROOT) + "|" + (annee == null ? "" : annee))) {
                    films.add(film);
                }
            }
            // Series are kept as returned, without deduplication.
            List<CatalogItem> series = favorites.items(CatalogKind.SERIES,
                    (id) -> catalog.presentationItem(profile, CatalogKind.SERIES, id));
            // The lists are stored as given, and the getters hand back the same references.
            return new FavorisCharges(tv, films, series);
        }
    }

    public List<CatalogItem> getTv() { return tv; }

    public List<CatalogItem> getFilms() { return films; }

    public List<CatalogItem> getSeries() { return series; }
}
