/*
 * Extension functions on MainActivity that choose which page fills pageHost and keep the
 * activity's page fields consistent with it. Most show functions follow the same path: check the
 * startup and provider-switch gates, require an active profile (otherwise open the connection
 * page), release the pages held in the activity's nullable fields, and build the new page with
 * navigation callbacks. They then set screen, activate the matching menu entry, replace every
 * child of pageHost and request focus only once the splash has finished. Callbacks that jump to a
 * specific item call rememberOrigin first, while menu-level moves call clearOrigin, so a later
 * return reaches the page the user came from. Theme flags can send some pages to alternative
 * variants, and refreshTonightEntry checks the tonight guide on a background thread.
 */
package com.quavolix.app.hote

import android.widget.FrameLayout
import com.quavolix.app.MainActivity
import com.quavolix.app.MainActivity.Screen
import com.quavolix.app.epg.EpgPage
import com.quavolix.app.epg.EpgRepository
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.Trouve
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telecommande.TelecommandeApp
import com.quavolix.app.tonight.TonightGuide
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.favorites.FavoritesPage
import com.quavolix.app.ui.films.FilmPage
import com.quavolix.app.ui.history.HistoryPage
import com.quavolix.app.ui.marvin.ActionsMarvin
import com.quavolix.app.ui.menu.AppMenu
import com.quavolix.app.ui.recherche.PageRechercheLoupe
import com.quavolix.app.ui.search.ActorPage
import com.quavolix.app.ui.series.SeriesPage
import com.quavolix.app.ui.tonight.TonightPage
import com.quavolix.app.ui.tv.TvInterfaceRouter
import com.quavolix.app.ui.tv.release
import com.quavolix.app.ui.tv.requestInitialFocus

/** Pages directement liées au catalogue et à la lecture. */

internal fun MainActivity.showTvPage(restoreFocus: Boolean, selectedCategoryId: String? = null, resumeLastCategory: Boolean = false) {
    // This runs before the gate check, so external players are closed even when the TV page is
    // then refused.
    fermerLecteursExternes()
    // While startup or a provider switch is running, the call does nothing, and the current page
    // and its fields stay as they are.
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    // With no active profile, the connection page opens with its provider-required message, and
    // the return comes before any page is released.
    val profile = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    // Each release is followed by setting the field to null, so a later page switch does not
    // release the same page a second time.
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    epgPage?.release()
    epgPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    // The old TV page is released, but its field is only overwritten once the new page exists.
    tvPage?.release()
    // The stream format comes from the first saved provider flagged active; if none is flagged, or
    // it has no stored format, AUTO is used.
    val savedProvider = connectionController.savedProviders().firstOrNull { it.active }
    val tvFormat = savedProvider?.let { settingsStore.tvStreamFormat(it.id) } ?: SettingsStore.TvStreamFormat.AUTO
    tvStartupFullscreenPending = false
    val marvin = sortiesTvMarvin()
    val repository = TvRepository(catalogStore, epgManager, tvFormat, TvOrganizationStore(this))
    // Retour vers la page d'origine seulement si la page a été ouverte depuis ailleurs.
    val returnToOrigin: (() -> Unit)? = marvin?.retour
        ?: if (resumeLastCategory) {
            { if (!restoreOrigin()) showTvPage(true) }
        } else null
    // The return callback prefers the marvin retour. Otherwise it exists only when
    // resumeLastCategory is true, and it falls back to a fresh TV page when restoreOrigin returns
    // false. For example, a favorites item opening a channel passes true, so back tries the
    // remembered origin first.
    val page = TvInterfaceRouter.create(
        this,
        profile,
        repository,
        settingsStore,
        selectedCategoryId,
        { menu.focusSection(AppMenu.Active.TV) },
        false,
        returnToOrigin,
        marvin,
        { visible -> menu.arc?.afficher(visible) },
    )
    // The field, screen and menu are updated before the view swap, so they already describe the
    // new page when it is attached.
    tvPage = page
    screen = Screen.TV
    activateMenu(AppMenu.Active.TV)
    ajusterArc()
    releaseSearchPages()
    // Removing every child first ensures that only one page view sits in pageHost at a time.
    pageHost.removeAllViews()
    pageHost.addView(
        page.view,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ),
    )
    // Focus moves only when the caller asks for it and the splash is done; otherwise the focus
    // currently held is left untouched.
    if (restoreFocus && splashFinished) page.requestInitialFocus()
}

/**
 * Shorthand that always restores focus, with no preselected category and no return-to-origin
 * callback.
 */
internal fun MainActivity.showTvPage() {
    showTvPage(true)
}

/**
 * The lambdas are passed by position, so their order must match the ActionsMarvin constructor.
 * Menu-level destinations clear the origin. Item destinations (channel, series episode, film, film
 * category, series category) remember it first so that the target page can return. Opening the
 * remote app leaves the origin untouched.
 */
internal fun MainActivity.actionsMarvin(): ActionsMarvin = ActionsMarvin(
    {
        clearOrigin()
        showTvPage()
    },
    { id ->
        rememberOrigin()
        // Passing true as the third argument gives the TV page a return-to-origin callback.
        showTvPage(true, id, true)
    },
    { id, episodeId ->
        rememberOrigin()
        reprendreSerieMarvin(id, episodeId)
    },
    { id ->
        rememberOrigin()
        reprendreFilmMarvin(id)
    },
    {
        clearOrigin()
        showFilmsPage()
    },
    {
        clearOrigin()
        showSeriesPage()
    },
    {
        clearOrigin()
        showReplayPage()
    },
    {
        clearOrigin()
        showEpgPage()
    },
    {
        clearOrigin()
        showSearchPage()
    },
    {
        clearOrigin()
        showFavoritesPage()
    },
    {
        clearOrigin()
        showHistoryPage()
    },
    {
        clearOrigin()
        showMessagesPage()
    },
    { TelecommandeApp.ouvrir(this) },
    {
        clearOrigin()
        showSettingsPage()
    },
    { id ->
        rememberOrigin()
        showFilmsPage(true, id, true)
    },
    { id ->
        rememberOrigin()
        showSeriesPage(true, id, true)
    },
)

/**
 * cancel(true) may interrupt running work. The field is then cleared so that no stale future
 * remains, and pending EPG requests are cancelled as well.
 */
internal fun MainActivity.cancelProviderMaintenance() {
    maintenanceFuture?.cancel(true)
    maintenanceFuture = null
    epgManager.cancelActiveRequests()
}

/**
 * With no active profile, the method returns at once and the Tonight menu entry keeps its current
 * visibility.
 */
internal fun MainActivity.refreshTonightEntry() {
    val profile = activeProfile ?: return
    // Vérifie hors du fil principal si le guide de ce soir a des genres.
    val thread = Thread({
        // Any exception is logged through Erreurs.noter and counted as false, which hides the
        // Tonight entry.
        val canTonight = runCatching {
            TonightGuide(this, catalogStore).hasGenreData(profile)
        }.onFailure {
            Erreurs.noter("tonight", "lire les genres du guide de ce soir", it)
        }.getOrDefault(false)
        // The result is applied on the UI thread, and menuReady is checked there because the menu
        // may not exist yet when the check finishes.
        runOnUiThread {
            if (menuReady) menu.setTonightVisible(canTonight)
        }
    }, "quavolix-tonight-entry")
    // As a daemon thread it cannot keep the process alive, and its minimum priority keeps it from
    // competing with UI work.
    thread.isDaemon = true
    thread.priority = Thread.MIN_PRIORITY
    thread.start()
}

internal fun MainActivity.showFavoritesPage() {
    // The theme check runs before the gate checks, so the Marvin favorites variant opens even
    // during startup or a provider switch.
    if (AppTheme.structureMarvin) {
        montrerFavorisMarvin()
        return
    }
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    // Unlike the TV page, a missing profile here only opens the connection page, without the
    // provider-required message.
    val profile = activeProfile ?: run {
        showConnectionPage()
        return
    }
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    favoritesPage?.release()
    // The three item callbacks open a channel, a film or a series by externalId, each with focus
    // restored and the third argument set to true.
    val page = FavoritesPage(
        this,
        catalogStore,
        catalogStore.providerKey(profile),
        { item ->
            rememberOrigin()
            showTvPage(true, item.externalId, true)
        },
        { menu.focusSection(AppMenu.Active.FAVORITES) },
        { item ->
            rememberOrigin()
            showFilmsPage(true, item.externalId, true)
        },
        { item ->
            rememberOrigin()
            showSeriesPage(true, item.externalId, true)
        },
        profile.serverUrl,
    )
    favoritesPage = page
    screen = Screen.FAVORITES
    activateMenu(AppMenu.Active.FAVORITES)
    releaseSearchPages()
    pageHost.removeAllViews()
    pageHost.addView(
        page.view,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ),
    )
    if (splashFinished) page.requestInitialFocus()
}

internal fun MainActivity.showHistoryPage() {
    if (AppTheme.structureMarvin) {
        montrerHistoriqueMarvin()
        return
    }
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    // History works without a profile: the server URL and the provider key are then passed as
    // null.
    val profile = activeProfile
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    settingsPage?.release()
    settingsPage = null
    val page = HistoryPage(
        this,
        historyStore,
        catalogStore,
        mediaDetailsStore,
        profile?.serverUrl,
        profile?.let(catalogStore::providerKey),
        { entry ->
            rememberOrigin()
            showTvPage(true, entry.id, true)
        },
        { menu.focusSection(AppMenu.Active.HISTORY) },
        { entry ->
            rememberOrigin()
            showFilmsPage(true, entry.id, true)
        },
        { entry ->
            rememberOrigin()
            // Series entries also pass their episodeId, so the series page can offer to resume
            // that episode.
            showSeriesPage(true, entry.id, true, entry.episodeId)
        },
    )
    historyPage = page
    screen = Screen.HISTORY
    activateMenu(AppMenu.Active.HISTORY)
    releaseSearchPages()
    pageHost.removeAllViews()
    pageHost.addView(
        page.view,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ),
    )
    if (splashFinished) page.requestInitialFocus()
}

internal fun MainActivity.showReplayPage() {
    if (AppTheme.structureMarvin) {
        montrerReplayMarvin()
        return
    }
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val profile = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    favoritesPage?.release()
    favoritesPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    // No replay page field is kept here. replayCoordinator draws into pageHost itself, so this
    // method neither swaps views nor requests focus.
    screen = Screen.REPLAY
    activateMenu(AppMenu.Active.REPLAY)
    releaseSearchPages()
    replayCoordinator.show(pageHost, profile) { menu.focusSection(AppMenu.Active.REPLAY) }
}

internal fun MainActivity.showSearchPage() {
    if (AppTheme.structureMarvin) {
        montrerRechercheMarvin()
        return
    }
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val profile = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    // Search and actor pages are released before the new search page is built, because searchPage
    // is about to be replaced.
    releaseSearchPages()
    val actions = PageRechercheLoupe.Actions(
        { id ->
            rememberOrigin()
            showFilmsPage(true, id, true)
        },
        { id ->
            rememberOrigin()
            showSeriesPage(true, id, true)
        },
        { id ->
            rememberOrigin()
            showTvPage(true, id, true)
        },
        { actorName, actorId, knownCast ->
            rememberOrigin()
            showActorPage(actorName, actorId, knownCast)
        },
        { menu.focusAction(AppMenu.Active.SEARCH) },
    )
    val page = PageRechercheLoupe(
        this,
        profile,
        catalogStore,
        epgManager,
        actions,
        launchIndex = { id -> travailIndex.lancer(id) },
    )
    page.reprendre()
    searchPage = page
    screen = Screen.SEARCH
    activateMenu(AppMenu.Active.SEARCH)
    pageHost.removeAllViews()
    // The two -1 values are MATCH_PARENT, the same layout used by the other pages.
    pageHost.addView(page.view, FrameLayout.LayoutParams(-1, -1))
    if (splashFinished) page.requestInitialFocus()
}

/**
 * Every standard page switch calls this method, so search, actor and Marvin pages never stay
 * behind a newly shown page.
 */
internal fun MainActivity.releaseSearchPages() {
    searchPage?.release()
    searchPage = null
    actorPage?.release()
    actorPage = null
    libererPageMarvin()
}

/**
 * knownCast defaults to null. Here the gates and profile check come first, and no theme variant is
 * tried.
 */
internal fun MainActivity.showActorPage(
    actorName: String,
    actorId: String?,
    knownCast: List<Trouve>? = null,
) {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val profile = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    // This also releases the search page, so leaving search for an actor drops it; the origin
    // remembered by the caller is what allows going back.
    releaseSearchPages()
    val page = ActorPage(
        this,
        profile,
        catalogStore,
        actorName,
        actorId,
        knownCast,
        { id ->
            rememberOrigin()
            showFilmsPage(true, id, true)
        },
        { id ->
            rememberOrigin()
            showSeriesPage(true, id, true)
        },
        { menu.focusAction(AppMenu.Active.ACTOR) },
    )
    actorPage = page
    screen = Screen.ACTOR
    activateMenu(AppMenu.Active.ACTOR)
    pageHost.removeAllViews()
    pageHost.addView(page.view, FrameLayout.LayoutParams(-1, -1))
    if (splashFinished) page.requestInitialFocus()
}

/**
 * looping is checked before marvin, and both run before the gates. The variants receive only the
 * film's id (preferredCategoryId, which opens its sheet), so restoreFocus and autoOpenFirst apply
 * only to the standard FilmPage.
 */
internal fun MainActivity.showFilmsPage(
    restoreFocus: Boolean,
    preferredCategoryId: String? = null,
    autoOpenFirst: Boolean = false,
) {
    if (AppTheme.looping) {
        montrerFilmsLooping(preferredCategoryId)
        return
    }
    if (AppTheme.marvin) {
        montrerFilmsMarvin(preferredCategoryId)
        return
    }
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val profile = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    seriesPage?.release()
    seriesPage = null
    filmPage?.release()
    filmPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    // A new FilmRepository is created on every call rather than reused.
    val page = FilmPage(
        this,
        profile,
        FilmRepository(this),
        preferredCategoryId,
        autoOpenFirst,
        { menu.focusSection(AppMenu.Active.FILMS) },
        { actorName, actorId ->
            rememberOrigin()
            showActorPage(actorName, actorId)
        },
    )
    filmPage = page
    screen = Screen.FILMS
    activateMenu(AppMenu.Active.FILMS)
    releaseSearchPages()
    pageHost.removeAllViews()
    pageHost.addView(page.view, FrameLayout.LayoutParams(-1, -1))
    if (restoreFocus && splashFinished) page.requestInitialFocus()
}

/**
 * Shorthand with focus restored, no preferred category and autoOpenFirst left false.
 */
internal fun MainActivity.showFilmsPage() {
    showFilmsPage(true, null)
}

/**
 * The variants receive the series' id (preferredCategoryId, which opens its sheet) and
 * resumableEpisodeId, while restoreFocus and focusFirstItem apply only to the standard SeriesPage.
 */
internal fun MainActivity.showSeriesPage(
    restoreFocus: Boolean,
    preferredCategoryId: String? = null,
    focusFirstItem: Boolean = false,
    resumableEpisodeId: String? = null,
) {
    if (AppTheme.looping) {
        montrerSeriesLooping(preferredCategoryId, resumableEpisodeId)
        return
    }
    if (AppTheme.marvin) {
        montrerSeriesMarvin(preferredCategoryId, resumableEpisodeId)
        return
    }
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val profile = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    val page = SeriesPage(
        this,
        profile,
        SeriesRepository(this),
        preferredCategoryId,
        focusFirstItem,
        resumableEpisodeId,
        { menu.focusSection(AppMenu.Active.SERIES) },
        { actorName, actorId ->
            rememberOrigin()
            showActorPage(actorName, actorId)
        },
    )
    seriesPage = page
    screen = Screen.SERIES
    activateMenu(AppMenu.Active.SERIES)
    releaseSearchPages()
    pageHost.removeAllViews()
    pageHost.addView(page.view, FrameLayout.LayoutParams(-1, -1))
    if (restoreFocus && splashFinished) page.requestInitialFocus()
}

internal fun MainActivity.showSeriesPage() {
    showSeriesPage(true, null)
}

/**
 * Here the gates are checked before the looping theme, unlike the films and series pages, so the
 * looping home also waits for startup.
 */
internal fun MainActivity.showHomePage() {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    if (AppTheme.looping) {
        montrerAccueilLooping()
        return
    }
    val profile = activeProfile ?: run {
        showConnectionPage()
        connectionPage.showProviderRequired()
        return
    }
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    favoritesPage?.release()
    favoritesPage = null
    screen = Screen.HOME
    activateMenu(AppMenu.Active.HOME)
    releaseSearchPages()
    // Home has no page field; marvinCoordinator draws into pageHost itself.
    marvinCoordinator.show(pageHost, profile)
}

/**
 * If the host is not resumed, the request is only recorded in pendingTvAfterResume. Showing the
 * page clears that flag, so the request runs once.
 */
internal fun MainActivity.showTvPageWhenForeground(restoreFocus: Boolean = true) {
    if (!hostResumed) {
        pendingTvAfterResume = true
        return
    }
    pendingTvAfterResume = false
    showTvPage(restoreFocus)
}

internal fun MainActivity.showEpgPage() {
    // The Marvin guide variant runs before the gates, like favorites, history, replay and search.
    if (AppTheme.structureMarvin) {
        montrerGuideMarvin()
        return
    }
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    val profile = activeProfile ?: run {
        showConnectionPage()
        return
    }
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    epgPage?.release()
    // A single TvOrganizationStore is shared by the EPG and replay repositories, so both read the
    // same channel organization.
    val organizationStore = TvOrganizationStore(this)
    val epgRepository = EpgRepository(
        catalogStore,
        epgManager,
        profile,
        organizationStore,
    )
    val replayRepository = ReplayRepository(
        profile,
        TvRepository(
            catalogStore,
            epgManager,
            organization = organizationStore,
        ),
        filesDir,
    )
    val page = EpgPage(
        this,
        epgRepository,
        replayRepository,
        { channelId ->
            rememberOrigin()
            showTvPage(true, channelId, true)
        },
        { menu.focusSection(AppMenu.Active.EPG) },
        { kind, id -> ouvrirFicheDuGuide(kind, id) },
    )
    epgPage = page
    screen = Screen.EPG
    activateMenu(AppMenu.Active.EPG)
    releaseSearchPages()
    pageHost.removeAllViews()
    pageHost.addView(page.view, FrameLayout.LayoutParams(-1, -1))
    if (splashFinished) page.requestInitialFocus()
}

internal fun MainActivity.showTonightPage() {
    if (!appReady || startupBlocking || providerSwitchInProgress) return
    // With no active profile, the method returns without showing the connection page, and the
    // current page stays.
    val profile = activeProfile ?: return
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    historyPage = null
    settingsPage?.release()
    settingsPage = null
    // The previous Tonight page is released here and its field is replaced just below.
    tonightPage?.release()
    val page = TonightPage(
        this,
        profile,
        catalogStore,
        { channelId ->
            rememberOrigin()
            showTvPage(true, channelId, true)
        },
        { menu.focusSection(AppMenu.Active.TONIGHT) },
    )
    tonightPage = page
    screen = Screen.TONIGHT
    activateMenu(AppMenu.Active.TONIGHT)
    releaseSearchPages()
    pageHost.removeAllViews()
    pageHost.addView(page.view, FrameLayout.LayoutParams(-1, -1))
    if (splashFinished) page.requestInitialFocus()
}
