/*
 * Switches the page shown in pageHost between the connection, settings, messages and help screens.
 * Each entry point first releases whichever content pages are open (guide, TV, films, series,
 * history, settings) and nulls their fields. It then sets screen, activates the matching menu
 * entry, releases the search pages and adds the new view. The startupBlocking, splashFinished and
 * appReady flags decide whether a switch happens and whether focus is requested. The settings page
 * gets its actions back to the activity as callbacks.
 */
package com.quavolix.app.hote

import android.view.ViewGroup
import android.widget.FrameLayout
import com.quavolix.app.MainActivity
import com.quavolix.app.MainActivity.Screen
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.serverinfo.InfoServeurEnCours
import com.quavolix.app.testdebit.TestManuel
import com.quavolix.app.ui.common.DialogTheme
import com.quavolix.app.ui.common.FullPageFrame
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.menu.AppMenu
import com.quavolix.app.ui.settings.SettingsPage
import com.quavolix.app.ui.tv.release
import java.net.URI
import java.util.concurrent.RejectedExecutionException

/**
 * With an active profile, binds it and queues a catalog count on worker. Without one, the page
 * still opens, just without stats.
 */
internal fun MainActivity.showConnectionPage() {
    activeProfile?.let { profile ->
        connectionPage.bindProfile(profile)
        try {
            // Le résumé du catalogue est compté en arrière-plan puis affiché sur le fil principal.
            worker.execute {
                // A failed count is logged and the task ends without touching the UI.
                val counts = runCatching { loadingController.summary(profile) }
                    .onFailure { Erreurs.noter("hote", "compter le catalogue", it) }
                    .getOrNull() ?: return@execute
                runOnUiThread {
                    // The activity may have closed while the count ran, so the stats are only
                    // shown if its window still exists.
                    if (!isFinishing && !isDestroyed) showLocalCatalogStats(profile, counts)
                }
            }
        } catch (_: RejectedExecutionException) {
            // Tâche refusée : la page s'affiche sans les statistiques du catalogue.
        }
    }
    showConnectionPage(true)
}
/**
 * Releasing the pages before changing screen and menu means no earlier page stays alive behind the
 * new one.
 */
internal fun MainActivity.showConnectionPage(requestFocus: Boolean) {
    tvStartupFullscreenPending = false
    epgPage?.release(); epgPage = null
    tvPage?.release(); tvPage = null
    filmPage?.release(); filmPage = null
    seriesPage?.release(); seriesPage = null
    historyPage?.release(); historyPage = null
    settingsPage?.release(); settingsPage = null
    screen = Screen.CONNECTION
    activateMenu(AppMenu.Active.CONNECTION)
    releaseSearchPages()
    pageHost.removeAllViews()
    (connectionPage.view.parent as? ViewGroup)?.removeView(connectionPage.view)
    val frame = FullPageFrame(
        this,
        Tr.t("Réglages · Connexion"),
        connectionPage.view,
        { showSettingsPage() },
        { connectionPage.requestInitialFocus() }
    )
    connectionFrame = frame
    // Moving focus upward out of the page lands on the frame's back button.
    connectionPage.onRequestTopFocus = { frame.back.requestFocus() }
    pageHost.addView(frame.view, FrameLayout.LayoutParams(-1, -1))
    // Focus is only taken when asked for and once the splash is gone, so the splash screen keeps
    // focus.
    if (requestFocus && splashFinished) connectionPage.requestInitialFocus()
}
internal fun MainActivity.showNewProviderPage() {
    // The page is reset for a new provider before the shared display path runs.
    connectionPage.prepareNewProvider()
    showConnectionPage(true)
}
internal fun MainActivity.showSettingsPage() {
    // Les lecteurs externes encore ouverts sont fermés avant d'afficher les réglages.
    fermerLecteursExternes()
    // Before the app is ready, or while startup blocks, the call does nothing.
    if (appReady && !startupBlocking) {
        // The lambda re-enters this method, so every check runs again when the lock calls it.
        if (ParentalLock.blocks(this, "SETTINGS") { showSettingsPage() }) return
        // The server snapshot is read from the active profile before any page is released.
        val serverSnapshot = InfoServeurEnCours.snapshot(activeProfile)
        epgPage?.release(); epgPage = null
        tvPage?.release(); tvPage = null
        filmPage?.release(); filmPage=null
        seriesPage?.release(); seriesPage=null
        historyPage?.release(); historyPage=null
        // The old settings page is released but not nulled, since the field is replaced further
        // down.
        settingsPage?.release()
        // For Xtream the displayed address is the server URL. For M3U it is rebuilt from the
        // playlist URL's scheme and host only, so port and path are dropped, and an unparseable
        // URL gives an empty string.
        val options = connectionController.savedProviders().map {
            SettingsPage.ProviderOption(it.id, it.profile.name,
                when(it.profile.type){ConnectionType.M3U -> "M3U"; ConnectionType.XTREAM -> "Xtream Codes"}, it.active,
                it.profile.type == ConnectionType.XTREAM, if (it.profile.type == ConnectionType.XTREAM) it.profile.serverUrl.orEmpty() else runCatching { URI(it.profile.playlistUrl.orEmpty()).let { u -> "${u.scheme}://${u.host}" } }.getOrDefault(""), if (it.profile.type == ConnectionType.XTREAM) it.profile.serverUrl.orEmpty() else it.profile.playlistUrl.orEmpty(), it.profile.type == ConnectionType.XTREAM, it.profile.username.orEmpty(), it.profile.type == ConnectionType.XTREAM && it.profile.password.isNullOrEmpty(), it.profile.password.orEmpty(), FilmRepository.providerKeyOf(it.profile), it.profile.expiresAtEpochSeconds)
        }
        // Arguments are positional, mostly callbacks, and their order must match the SettingsPage
        // constructor.
        val page = SettingsPage(
            this,
            settingsStore,
            catalogStore,
            activeProfile,
            options,
            serverSnapshot,
            this::activateProvider,
            this::showNewProviderPage,
            this::refreshHighlightColorEverywhere,
            { BackupCoordinator.statusText(this) },
            { activeProfile?.let { runBlockingProviderBootstrap(it, "Mise à jour du guide TV", Screen.SETTINGS, true) } },
            { runExternalEpgIfDue(false) },
            // Le texte renvoyé pendant la sauvegarde n'est pas utilisé.
            { etat -> backupFlow.save({ }, etat) },
            { etat -> backupFlow.restore(etat) },
            { etat -> backupFlow.copyToUsb(etat) },
            { activeProfile?.let { runBlockingProviderBootstrap(it, "Reconstruction complète de la base", Screen.SETTINGS, false, true) } },
            { MenageDemarrageKt.faireLeMenage(this, true) { settingsPage?.focusOptions() } },
            { activeProfile?.let { runBlockingProviderBootstrap(it, "Mise à jour du catalogue", Screen.SETTINGS) } },
            { menu.focusAction(AppMenu.Active.SETTINGS) },
            { id -> requestProviderDeletion(id) },
            this::modifierFournisseur
        )
        settingsPage = page
        screen = Screen.SETTINGS; activateMenu(AppMenu.Active.SETTINGS); releaseSearchPages()
        pageHost.removeAllViews(); pageHost.addView(page.view, FrameLayout.LayoutParams(-1, -1))
        // Initial focus waits for the splash to finish, as on the connection page.
        if (splashFinished) page.requestInitialFocus()
    }
}

// Rafraîchit les cadres colorés de l'application après un changement de couleur de surbrillance.
internal fun MainActivity.refreshHighlightColorEverywhere() {
    // Colors are reapplied to dialogs, the root background, the menu, the connection page and any
    // settings page.
    DialogTheme.apply(this)
    appRoot?.background = UiKit(this).pageBackground()
    menu.refreshHighlightColor()
    connectionPage.refreshHighlightColor()
    settingsPage?.refreshHighlightColor()
    // Si les réglages sont affichés, la page est reconstruite au prochain passage de la boucle d'affichage.
    if (screen == Screen.SETTINGS) {
        // Posting lets the current call, which may come from inside the settings page, finish
        // before that page is replaced. Screen and startupBlocking are checked again because
        // either may have changed meanwhile.
        window.decorView.post {
            if (screen == Screen.SETTINGS && !startupBlocking) showSettingsPage()
        }
    }
}

internal fun MainActivity.activateMenu(active: AppMenu.Active) {
    // The tonight page is released on every switch except to itself.
    if (active != AppMenu.Active.TONIGHT) {
        tonightPage?.release()
        tonightPage = null
    }
    refreshTonightEntry()
    appRoot?.background = UiKit(this).pageBackground()
    // pageHost styling is only reset once the host is ready.
    if (pageHostReady) {
        pageHost.background = null
        pageHost.clipToOutline = false
    }
    menu.activate(active)
}

internal fun MainActivity.showMessagesPage() {
    // Ignored while startup blocks or a configuration transfer is running.
    if (startupBlocking || configurationTransferBusy) return
    epgPage?.release(); epgPage = null
    tvPage?.release(); tvPage = null
    filmPage?.release(); filmPage=null
    seriesPage?.release(); seriesPage=null
    historyPage?.release(); historyPage=null
    settingsPage?.release(); settingsPage=null
    // The settings field is nulled here, unlike in the settings rebuild path.
    showMessagesClientPage()
}
private fun MainActivity.focusMessagesMenu() { menu.focusAction(AppMenu.Active.MESSAGES) }
/**
 * Starts a manual speed test with the catalog store and the current active profile.
 */
private fun MainActivity.runSpeedTest() = TestManuel.lancer(this, catalogStore, activeProfile)

internal fun MainActivity.showHelpPage() {
    if (startupBlocking || configurationTransferBusy) return
    // The topic is taken from the screen being left. For example, leaving the actor screen opens
    // the search topic, and screens not listed give a null topic.
    val topic = when (screen) {
        Screen.TV -> "tv"
        Screen.EPG -> "guide"
        Screen.FILMS -> "films"
        Screen.SERIES -> "series"
        Screen.SEARCH,
        Screen.ACTOR -> "recherche"
        Screen.FAVORITES -> "favoris"
        Screen.HISTORY -> "historique"
        Screen.SETTINGS -> "reglages"
        Screen.MESSAGES -> "messages"
        Screen.REPLAY -> "replay"
        Screen.HOME,
        Screen.TONIGHT -> "bases"
        else -> null
    }
    epgPage?.release(); epgPage = null
    tvPage?.release(); tvPage = null
    filmPage?.release(); filmPage = null
    seriesPage?.release(); seriesPage = null
    historyPage?.release(); historyPage = null
    settingsPage?.release(); settingsPage = null
    screen = Screen.HELP
    activateMenu(AppMenu.Active.HELP)
    releaseSearchPages()
    // The help view is placed into pageHost with the chosen topic.
    aide.show(pageHost, topic)
}
