/*
 * Pages of the Looping interface: its home, the films and series lists (a title opens on its
 * sheet), and the arc menu, hidden while a page that shows no menu (a sheet) is on screen.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.ui.looping.PageLooping
import com.quavolix.app.ui.looping.accueil.AccueilLooping
import com.quavolix.app.ui.looping.fiche.FicheFilmLooping
import com.quavolix.app.ui.looping.fiche.FicheSerieLooping
import com.quavolix.app.ui.looping.listes.FilmsPageLooping
import com.quavolix.app.ui.looping.listes.SeriesPageLooping
import com.quavolix.app.ui.menu.AppMenu

internal fun MainActivity.ajusterArc() {
    val page = marvinPage as? PageLooping ?: return
    if (!page.avecMenu) menu.arc?.afficher(false)
}

internal fun MainActivity.montrerAccueilLooping() {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val pf = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    activateMenu(AppMenu.Active.HOME)
    montrerPageMarvin(AccueilLooping(this, pf, catalogStore, epgManager, actionsMarvin()), MainActivity.Screen.HOME)
}

/** The Looping lists open on their own first list; a film's [id] (a search result, an actor's title) opens its sheet. */
internal fun MainActivity.montrerFilmsLooping(id: String?) {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val pf = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    if (id != null) return ouvrirFicheFilmLooping(id, false)
    montrerPageMarvin(FilmsPageLooping(this, pf) { id -> rememberOrigin(); ouvrirFicheFilmLooping(id, false) }, MainActivity.Screen.FILMS)
}

internal fun MainActivity.montrerSeriesLooping(id: String?, episodeAReprendre: String?) {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val pf = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    if (id != null) return ouvrirFicheSerieLooping(id, false)
    montrerPageMarvin(SeriesPageLooping(this, pf) { id -> rememberOrigin(); ouvrirFicheSerieLooping(id, true) }, MainActivity.Screen.SERIES)
}

/** A film's sheet; [lire] starts playing at once, as a resume from the home screen does. */
internal fun MainActivity.ouvrirFicheFilmLooping(id: String, lire: Boolean) {
    val pf = activeProfile ?: return
    montrerPageMarvin(FicheFilmLooping(this, pf, id, lire) { nom, photo -> acteurDepuisFiche(nom, photo) }, MainActivity.Screen.FILMS)
}

internal fun MainActivity.ouvrirFicheSerieLooping(id: String, depuisListe: Boolean) {
    val pf = activeProfile ?: return
    montrerPageMarvin(FicheSerieLooping(this, pf, id, null, depuisListe) { nom, photo -> acteurDepuisFiche(nom, photo) }, MainActivity.Screen.SERIES)
}

/** An actor picked on a sheet opens the actor's page, which comes back to the sheet. */
private fun MainActivity.acteurDepuisFiche(nom: Any?, photo: Any?): Any? {
    rememberOrigin()
    showActorPage(nom.toString(), null)
    return null
}
