/*
 * Immutable holder for one favourite title shown as a circle in the row, with its kind, ids,
 * artwork, film state, progress and episode details. Every value is stored exactly as passed.
 */
package com.quavolix.app.ui.marvin.favoris;

import com.quavolix.app.catalog.CatalogKind;

import java.util.List;

import kotlin.Pair;

/** Un rond de la rangée. */
public final class TitreFav {
    private final CatalogKind kind;
    private final String id, titre, image, episodeId;
    /**
     * This is the caller's own list, not a copy, so later changes to it show through getIds.
     */
    private final List<String> ids;
    private final RegleFavoris.EtatFilm etat;
    /**
     * Minutes and fraction are boxed and may be null, so readers must check before unboxing.
     */
    private final Integer minutes;
    private final Float fraction;
    private final Pair<Integer, Integer> episode;
    /**
     * A plain boolean, so unlike the boxed fields it always has a value.
     */
    private final boolean nouvelEpisode;
    public TitreFav(CatalogKind kind, String id, List<String> ids, String titre, String image,
                    RegleFavoris.EtatFilm etat, Integer minutes, Float fraction, Pair<Integer, Integer> episode, String episodeId, boolean nouvelEpisode) {
        this.kind = kind; this.id = id; this.ids = ids; this.titre = titre; this.image = image; this.etat = etat;
        this.minutes = minutes; this.fraction = fraction; this.episode = episode; this.episodeId = episodeId; this.nouvelEpisode = nouvelEpisode;
    }

    public final Pair<Integer, Integer> getEpisode() { return episode; }

    public final String getEpisodeId() { return episodeId; }

    public final RegleFavoris.EtatFilm getEtat() { return etat; }

    public final Float getFraction() { return fraction; }

    public final String getId() { return id; }

    public final List<String> getIds() { return ids; }

    public final String getImage() { return image; }

    public final CatalogKind getKind() { return kind; }

    public final Integer getMinutes() { return minutes; }

    public final boolean getNouvelEpisode() { return nouvelEpisode; }

    public final String getTitre() { return titre; }
}
