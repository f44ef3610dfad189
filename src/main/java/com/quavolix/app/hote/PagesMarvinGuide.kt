/*
 * Opens the Marvin guide and replay screens of MainActivity. Both entry points drop the call while
 * the app is not ready, is starting up or is switching provider. Without an active profile they
 * fall back to the connection page. Otherwise they build a fresh EPG and replay repository pair
 * through sourcesGuide and hand the page to montrerPageMarvin with its Screen value. Page
 * callbacks lead back into the activity, calling rememberOrigin before moving to live TV, search
 * or a film or series detail sheet.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epg.EpgRepository
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.marvin.guide.GuidePage
import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage

/**
 * Écrans Marvin du guide et du replay de [MainActivity].
 */
internal fun MainActivity.montrerGuideMarvin() {
        // The call is returned from, not queued, while any of these states holds.
        if (!this.appReady || this.startupBlocking || this.providerSwitchInProgress) return
        // Unlike the replay and list screens, a missing profile here only shows the connection
        // page, without the provider-required notice.
        val pf = this.activeProfile ?: run {
            this.showConnectionPage()
            return
        }
        val (epgRepository, replayRepository) = this.sourcesGuide(pf)
        this.montrerPageMarvin(
            GuidePage(
                this,
                epgRepository,
                replayRepository,
                { streamId ->
                    // Ouvre la chaîne live depuis le guide.
                    this.rememberOrigin()
                    // The chosen stream opens in fullscreen inside the favourites list.
                    this.showTvPage(true, streamId, true)
                },
                { kind, itemId -> this.ouvrirFicheDuGuide(kind, itemId) },
            ),
            MainActivity.Screen.EPG,
        )
    }

    /**
     * Écran Marvin du replay : mêmes sources (EpgRepository +
     * ReplayRepository) que le guide Marvin.
     */
    internal fun MainActivity.montrerReplayMarvin() {
        if (!this.appReady || this.startupBlocking || this.providerSwitchInProgress) return
        val pf = this.activeProfile ?: run {
            this.showConnectionPage()
            this.connectionPage.showProviderRequired()
            return
        }
        val (epgRepository, replayRepository) = this.sourcesGuide(pf)
        this.montrerPageMarvin(
            ReplayMarvinPage(
                this,
                epgRepository,
                replayRepository,
                {
                    // The origin is recorded before leaving, as on every exit route of these
                    // pages.
                    this.rememberOrigin()
                    this.showSearchPage()
                },
            ),
            MainActivity.Screen.REPLAY,
        )
    }

    /** Sources (EPG + replay) du guide Marvin. */
    private fun MainActivity.sourcesGuide(pf: ConnectionProfile): Pair<EpgRepository, ReplayRepository> {
        // One TvOrganizationStore instance is shared by the EPG repository and the replay's
        // TvRepository, so both read through the same object.
        val org = TvOrganizationStore(this)
        val epgRepository = EpgRepository(this.catalogStore, this.epgManager, pf, org)
        val replayRepository = ReplayRepository(
            pf,
            TvRepository(this.catalogStore, this.epgManager, organization = org),
            this.filesDir,
        )
        // Every call builds new instances, so nothing is reused between one opening of the guide
        // or replay and the next.
        return Pair(epgRepository, replayRepository)
    }

    /** Ouvre la fiche Films/Séries depuis le guide. */
internal fun MainActivity.ouvrirFicheDuGuide(
        kind: CatalogKind,
        itemId: String,
    ) {
        this.rememberOrigin()
        // Only SERIES goes to the series page; every other kind falls through to the films page.
        if (kind == CatalogKind.SERIES) {
            this.reprendreSerieMarvin(itemId, null)
        } else {
            this.reprendreFilmMarvin(itemId)
        }
    }
