/*
 * Builds search-result tiles with watched, progress and favorite badges for one profile. Each
 * instance opens one resume store and one favorite store. The movie and series favorite id sets
 * are read once, when the instance is built, so favorites changed afterwards only show on a new
 * instance. entry() chooses the badge rules from the hit's kind.
 */
package com.quavolix.app.ui.search

import android.app.Activity
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.titres.TitreAffiche

/**
 * Construit la [MediaTileGrid.Entry] d'un [MediaHit] avec ses badges (vu / en cours / favori).
 * Reprise et favoris films/séries sont lus une seule fois à la construction ; les chaînes
 * favorites ne sont lues qu'à la première demande.
 */
class MediaBadges(activity: Activity, profileId: String) {
    private val resume = ResumeStore(activity, profileId)
    private val favorites = FavoriteStore(activity, profileId)
    private val favoriteMovies = favorites.ids(CatalogKind.MOVIE)
    private val favoriteSeries = favorites.ids(CatalogKind.SERIES)
    /**
     * Read only when the first LIVE hit is built, then kept for the instance's lifetime, so
     * screens without channels never query them.
     */
    private val favoriteChannels by lazy { favorites.ids(CatalogKind.LIVE) }

    /**
     * Any kind other than MOVIE or LIVE takes the series branch. The series progress bar is null
     * when no episode was last opened.
     */
    fun entry(hit: MediaHit, subtitle: String? = null, onClick: () -> Unit): MediaTileGrid.Entry {
        return when (hit.kind) {
            CatalogKind.MOVIE -> MediaTileGrid.Entry(
                TitreAffiche.film(hit.externalId, hit.title),
                hit.imageUrl,
                resume.isWatched("MOVIE", hit.externalId),
                resume.progress("MOVIE", hit.externalId),
                hit.externalId in favoriteMovies,
                subtitle,
                onClick,
            )
            // Chaîne : pas de vu/en cours, seulement le favori.
            CatalogKind.LIVE -> MediaTileGrid.Entry(
                hit.title, hit.imageUrl, false, null,
                hit.externalId in favoriteChannels, subtitle, onClick,
            )
            // Série : jamais de badge « vu » ; la barre reprend l'avancement du dernier épisode ouvert.
            else -> MediaTileGrid.Entry(
                TitreAffiche.serie(hit.externalId, hit.title),
                hit.imageUrl,
                false,
                resume.lastChild("SERIES", hit.externalId)?.let { resume.progress("EPISODE", it) },
                hit.externalId in favoriteSeries,
                subtitle,
                onClick,
            )
        }
    }
}
