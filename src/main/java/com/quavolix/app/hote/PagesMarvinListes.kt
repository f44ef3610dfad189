/*
 * Opens the Marvin favourites, history and search screens of MainActivity behind the same
 * readiness and profile guard as the guide. Each page receives an ActionsListesMarvin from
 * actionsListesMarvin. Its three callbacks take a live stream id, a VOD id, or a series id with a
 * start season. Each records the origin and opens the matching page in favourites mode with
 * details shown. Search also gets a callback that starts index work for a provider key.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.ui.marvin.favoris.FavorisMarvinPage
import com.quavolix.app.ui.marvin.historique.HistoriqueMarvinPage
import com.quavolix.app.ui.marvin.listes.ActionsListesMarvin
import com.quavolix.app.ui.recherche.PageRechercheMarvin

    /** Liens des listes Marvin : chaîne→lecteur TV, film→fiche films,
     * série→fiche série. */
internal fun MainActivity.actionsListesMarvin(): ActionsListesMarvin =
        ActionsListesMarvin(
            { streamId ->
                this.rememberOrigin()
                // Live channels open in fullscreen, the same target the guide uses.
                this.showTvPage(true, streamId as String?, true)
            },
            { vodId ->
                this.rememberOrigin()
                this.reprendreFilmMarvin(vodId as String)
            },
            { seriesId, startSeasonNumber ->
                this.rememberOrigin()
                // The sheet opens on the series; it has no entry for a starting season yet.
                this.reprendreSerieMarvin(seriesId as String, null)
            },
        )

internal fun MainActivity.montrerFavorisMarvin() {
        // Calls are dropped while the app is not ready, is starting up or is switching provider.
        if (!this.appReady || this.startupBlocking || this.providerSwitchInProgress) return
        // A missing profile sends the user to the connection page and asks there for a provider.
        val pf = this.activeProfile ?: run {
            this.showConnectionPage()
            this.connectionPage.showProviderRequired()
            return
        }
        // Each screen builds its own ActionsListesMarvin instead of sharing one instance.
        this.montrerPageMarvin(
            FavorisMarvinPage(
                this,
                pf,
                this.catalogStore,
                this.epgManager,
                this.historyStore,
                this.actionsListesMarvin(),
            ),
            MainActivity.Screen.FAVORITES,
        )
    }

internal fun MainActivity.montrerHistoriqueMarvin() {
        if (!this.appReady || this.startupBlocking || this.providerSwitchInProgress) return
        val pf = this.activeProfile ?: run {
            this.showConnectionPage()
            this.connectionPage.showProviderRequired()
            return
        }
        // History reads the history and media details stores but not the EPG manager, unlike
        // favourites and search.
        this.montrerPageMarvin(
            HistoriqueMarvinPage(
                this,
                pf,
                this.catalogStore,
                this.historyStore,
                this.mediaDetailsStore,
                this.actionsListesMarvin(),
            ),
            MainActivity.Screen.HISTORY,
        )
    }

/**
 * Both parameters default to null, so a plain call opens search with no initial query or filter.
 * Values that are given reach the page as they are.
 */
internal fun MainActivity.montrerRechercheMarvin(
        requeteInitiale: String? = null,
        filtres: Pair<String, String>? = null,
    ) {
        if (!this.appReady || this.startupBlocking || this.providerSwitchInProgress) return
        val pf = this.activeProfile ?: run {
            this.showConnectionPage()
            this.connectionPage.showProviderRequired()
            return
        }
        // The last callback lets the page start travailIndex work for whichever provider key it
        // passes.
        this.montrerPageMarvin(
            PageRechercheMarvin(
                this,
                pf,
                this.catalogStore,
                this.epgManager,
                this.actionsListesMarvin(),
                requeteInitiale,
                filtres,
                { providerKey -> this.travailIndex.lancer(providerKey) },
            ),
            MainActivity.Screen.SEARCH,
        )
    }
