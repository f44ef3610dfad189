/*
 * Holds display titles for the episodes of one series, keyed by episode id and tied to the series
 * name they were computed with. Companion.calculer builds the map once from SeriesDetails by
 * running every provider title through TexteEpisodeFournisseur. titre then reuses a stored value
 * when the series name still matches, recomputes it otherwise, and falls back to the trimmed TMDB
 * title.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.series.TexteEpisodeFournisseur;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyMapSentinel;
import unnamed.EqualsUtil;
import unnamed.StringUtils;

// Titres lisibles des épisodes d'une série
public final class TitresEpisodesFiche {

    public static final Companion Companion = new Companion(null);
    private final Map<String, String> fournisseur;
    private final String nomSerie;
    /**
     * Shared result for absent series details, with a null series name.
     */
    private static final TitresEpisodesFiche VIDE = new TitresEpisodesFiche(null, EmptyMapSentinel.INSTANCE);

    private TitresEpisodesFiche(String nomSerie, Map<String, String> fournisseur) {
        this.nomSerie = nomSerie;
        this.fournisseur = fournisseur;
    }

    /**
     * The DefaultConstructorMarker argument is ignored; this simply delegates to the private constructor.
     */
    public TitresEpisodesFiche(String nomSerie, Map map, DefaultConstructorMarker defaultArgsMarker) {
        this(nomSerie, map);
    }

    public int nombre() { return fournisseur.size(); }

    public String titre(SeriesRepository.Episode episode, String nomSerie) {
        // Cached titles are trusted only for the same series name, because they were cleaned
        // against that name. A stored null still counts as present, so it skips recomputation and
        // falls through to the TMDB fallback.
        String str = EqualsUtil.areEqual(nomSerie, this.nomSerie) && fournisseur.containsKey(episode.getId())
                ? fournisseur.get(episode.getId())
                : TexteEpisodeFournisseur.INSTANCE.titre(episode.getTitle(), nomSerie);
        if (str != null) {
            return str;
        }
        String tmdbTitle = episode.getTmdbTitle();
        // A null TMDB title, or one that is blank after trimming, yields null, so the caller gets
        // no title at all.
        return (tmdbTitle == null || (tmdbTitle = StringUtils.trim(tmdbTitle).toString()) == null || StringUtils.isBlank(tmdbTitle)) ? null : tmdbTitle;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultArgsMarker) { this(); }

        public static TitresEpisodesFiche calculer(SeriesRepository.SeriesDetails seriesDetails, String seriesTitle) {
            if (seriesDetails == null) {
                return getVIDE();
            }
            // Walks every episode of every season; if two episodes share an id, the later one
            // overwrites the earlier title.
            HashMap map = new HashMap();
            Iterator<SeriesRepository.Season> it = seriesDetails.getSeasons().iterator();
            while (it.hasNext()) {
                for (SeriesRepository.Episode episode : it.next().getEpisodes()) {
                    map.put(episode.getId(), TexteEpisodeFournisseur.INSTANCE.titre(episode.getTitle(), seriesTitle));
                }
            }
            return new TitresEpisodesFiche(seriesTitle, map, null);
        }

        public static TitresEpisodesFiche getVIDE() { return TitresEpisodesFiche.VIDE; }

        private Companion() {}
    }
}
