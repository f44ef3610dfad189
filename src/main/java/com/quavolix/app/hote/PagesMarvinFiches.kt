/*
 * Films and series of the Marvin interface: the list pages (a title opens on its sheet, the search
 * entry opens the Marvin search), and the sheets a home tile resumes. Under Looping the same
 * resumes open the Looping sheets.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.marvin.fiche.FicheFilmPage
import com.quavolix.app.ui.marvin.fiche.FicheSeriePage
import com.quavolix.app.ui.marvin.films.FilmsPageMarvin
import com.quavolix.app.ui.marvin.series.SeriesPageMarvin

/** The Marvin lists open on their own first list; a film's [id] (a search result, an actor's title) opens its sheet. */
internal fun MainActivity.montrerFilmsMarvin(id: String?) {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val pf = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    if (id != null) return reprendreFilmMarvin(id)
    montrerPageMarvin(
        FilmsPageMarvin(this, pf, { id -> rememberOrigin(); reprendreFilmMarvin(id) }, { rememberOrigin(); montrerRechercheMarvin() }),
        MainActivity.Screen.FILMS,
    )
}

internal fun MainActivity.montrerSeriesMarvin(id: String?, episodeAReprendre: String?) {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val pf = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    if (id != null) return reprendreSerieMarvin(id, episodeAReprendre)
    montrerPageMarvin(
        SeriesPageMarvin(this, pf, { id -> rememberOrigin(); reprendreSerieMarvin(id, null) }, { rememberOrigin(); montrerRechercheMarvin() }),
        MainActivity.Screen.SERIES,
    )
}

internal fun MainActivity.reprendreFilmMarvin(id: String) {
    if (AppTheme.looping) {
        ouvrirFicheFilmLooping(id, true)
        return
    }
    val pf = activeProfile ?: return
    montrerPageMarvin(FicheFilmPage(this, pf, id) { nom, acteur -> rememberOrigin(); showActorPage(nom, acteur) }, MainActivity.Screen.FILMS)
}

/** The sheet opens on the series; the episode to resume is chosen there ([episode] is not used yet). */
internal fun MainActivity.reprendreSerieMarvin(id: String, episode: String?) {
    if (AppTheme.looping) {
        ouvrirFicheSerieLooping(id, false)
        return
    }
    val pf = activeProfile ?: return
    montrerPageMarvin(FicheSeriePage(this, pf, id, null) { nom, acteur -> rememberOrigin(); showActorPage(nom, acteur) }, MainActivity.Screen.SERIES)
}
