/*
 * Drives the host activity's startup and provider login as extension functions on MainActivity. At
 * launch, loadSavedProfile waits for the startup prefetch, then either shows the connection page
 * or passes the saved profile to openLocalProfileOrBootstrap. That function counts the catalogue
 * on the worker thread when no counts are given. It then picks one of four outcomes: a blocking
 * provider bootstrap, an empty-catalogue error, a blocking Films/Séries load, or opening the local
 * catalogue on the requested screen. startConnection logs in on the worker and uses
 * providerSession to drop results that a later session change has made stale.
 */
package com.quavolix.app.hote

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.MainActivity
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionResult
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.RegleChangementAbonnement
import com.quavolix.app.i18n.Marque
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.connection.ConnectionFormData
import java.util.concurrent.RejectedExecutionException

/**
 * Polls every 50 ms until the prefetch future completes, then reads the saved profile once and
 * routes startup from it.
 */
internal fun MainActivity.loadSavedProfile() {
    // Ends the polling loop once the activity is finishing or destroyed, so no delayed retry
    // touches a dead activity.
    if (isFinishing || isDestroyed) return
    val prefetch = startupPrefetch
    if (prefetch != null && !prefetch.isDone) {
        // The startup prefetch is still running; try again shortly.
        mainHandler.postDelayed({ loadSavedProfile() }, 50L)
        return
    }
    // The field is cleared before reading, so the future is consumed only once; a later call reads
    // the profile through connectionController instead.
    startupPrefetch = null
    effaceurFournisseur.demarrer()
    // A failed prefetch is logged and treated as no snapshot, so the profile is then read
    // synchronously on this thread.
    val snapshot = prefetch?.let { future ->
        runCatching { future.get() }
            .onFailure { Erreurs.noter("hote", "lire le démarrage en arrière-plan", it) }
            .getOrNull()
    }
    val saved = if (snapshot != null) snapshot.profile else connectionController.loadSavedProfile()
    if (saved == null) {
        appReady = true
        startupBlocking = false
        startupMaintenancePage.hide()
        showConnectionPage(true)
        // With no saved profile, the assistant gets the first chance to open; the backup offer
        // appears only when the assistant declines.
        if (!assistant.ouvrirSansFournisseur()) backupFlow.offerAtFirstLaunch()
        return
    }

    activeProfile = saved
    menu.setProviderName(saved.name)
    connectionPage.bindProfile(saved)
    // After a restore that still needs a catalogue rebuild, startup stops on the connection page
    // so the user can confirm the restored settings first.
    if (BackupCoordinator.needsCatalogRebuild(this)) {
        appReady = true
        startupBlocking = false
        startupMaintenancePage.hide()
        showConnectionPage(true)
        connectionPage.setBusy(false, restoredConfigurationMessage(saved))
        return
    }
    // Prefetched counts are passed along when present; a null value makes
    // openLocalProfileOrBootstrap count the catalogue on the worker.
    openLocalProfileOrBootstrap(
        saved,
        reason = "Demarrage quavoLix",
        screen = MainActivity.Screen.TV,
        counts = snapshot?.counts
    )
}

/**
 * Chooses the message from whether the type's key field survived the restore: the password for
 * Xtream, the playlist URL for M3U. An empty or null field selects the longer wording.
 */
internal fun MainActivity.restoredConfigurationMessage(profile: ConnectionProfile): String = when (profile.type) {
    ConnectionType.XTREAM -> {
        if (profile.password?.isNotEmpty() == true) Tr.t("Configuration restaurée. Vérifiez puis validez Connexion.")
            else Tr.t("Configuration restaurée sans mot de passe (sauvegarde non chiffrée). Saisissez-le puis validez Connexion.")
    }
    ConnectionType.M3U -> {
        if (profile.playlistUrl?.isNotEmpty() == true) Tr.t("Configuration restaurée. Vérifiez puis validez Connexion.")
            else Tr.t("Configuration restaurée sans mot de passe (sauvegarde non chiffrée). Saisissez-le puis validez Connexion.")
    }
}

private const val MEDIA_GUARD_PREFERENCES = "startup_media_guard"
/**
 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
 */
private const val MEDIA_GUARD_MAX_AGE_MS = 24L * 60L * 60L * 1000L

internal fun MainActivity.markMediaChecked(profileKey: String) {
    // One timestamp per profile key, stored under "checked_" plus the key; apply() writes
    // asynchronously.
    mediaGuardPrefs().edit().putLong("checked_$profileKey", System.currentTimeMillis()).apply()
}

internal fun MainActivity.mediaCheckedRecently(profileKey: String): Boolean {
    val last = mediaGuardPrefs().getLong("checked_$profileKey", 0L)
    val now = System.currentTimeMillis()
    // Requiring 1..now rejects a missing entry (0) and a timestamp in the future. Example: last =
    // now − 3,600,000 gives true; last = now − 90,000,000 gives false.
    return last in 1..now && now - last < MEDIA_GUARD_MAX_AGE_MS
}

internal fun MainActivity.mediaGuardPrefs(): SharedPreferences =
    getSharedPreferences(MEDIA_GUARD_PREFERENCES, Context.MODE_PRIVATE)

internal fun MainActivity.fillMediaCatalogAfterTv(
    profile: ConnectionProfile,
    onProgress: (String) -> Unit,
): CatalogCounts {
    // The lambda is passed as a stop condition; only the counts from the bridge's result are
    // returned.
    return mediaCatalogBridge.fillMissing(
        profile,
        false,
        // True once the host is paused, the profile changed or a provider switch started.
        { !hostResumed || activeProfile != profile || providerSwitchInProgress },
        onProgress,
    ).counts
}

internal fun MainActivity.openLocalProfileOrBootstrap(
    profile: ConnectionProfile,
    reason: String,
    screen: MainActivity.Screen,
    counts: CatalogCounts? = null,
    movePlaybackServiceToForeground: Boolean = false,
) {
    // When effacementAvantChargement returns true, loading stops here. The lambda it receives
    // re-runs this function with counts set to null, so they are recounted.
    if (effacementAvantChargement(profile, { openLocalProfileOrBootstrap(profile, reason, screen, null, movePlaybackServiceToForeground) })) return
    if (counts == null) {
        // Count the catalogue on the worker, then reopen on the UI thread.
        try {
            worker.execute {
                // The count is tried twice on the worker; the second attempt runs only when the
                // first threw or returned null, and each failure is logged separately.
                var countsResult: Result<CatalogCounts?> = runCatching {
                    loadingController.summary(profile)
                }
                countsResult.onFailure { Erreurs.noter("hote", "compter le catalogue", it) }
                val counts = if (!countsResult.isFailure) countsResult.getOrNull() else null
                val finalCounts = counts ?: run {
                    countsResult = runCatching { loadingController.summary(profile) }
                    countsResult.onFailure { Erreurs.noter("hote", "compter le catalogue, second essai", it) }
                    if (!countsResult.isFailure) countsResult.getOrNull() else null
                }
                // The reopen happens on the UI thread and is skipped once the activity is gone. If
                // both worker attempts gave nothing, the connection page is shown instead.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        if (finalCounts == null) {
                            // Both worker attempts failed: startup ends on the connection page.
                            startupMaintenancePage.hide()
                            finirSansCatalogue()
                        } else {
                            openLocalProfileOrBootstrap(
                                profile,
                                reason,
                                screen,
                                counts = finalCounts,
                                movePlaybackServiceToForeground = movePlaybackServiceToForeground
                            )
                        }
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // The worker is already shut down.
        }
        // The real work continues later through the recursive call posted above.
        return
    }

    val providerKey = catalogStore.providerKey(profile)
    // RegleChangementAbonnement decides from the live count, the foreground-service flag and
    // whether a startup update is due; a blocking bootstrap replaces the local open entirely.
    if (RegleChangementAbonnement.miseAJourBloquante(
            counts.live,
            movePlaybackServiceToForeground,
            startupUpdateDue(providerKey),
        )
    ) {
        runBlockingProviderBootstrap(profile, reason, screen)
        return
    }

    // A zero or negative total leaves nothing to show, so startup ends on the connection page with
    // a failed status.
    if (counts.totalItems <= 0) {
        finirSansCatalogue()
        return
    }

    // The media load is skipped when the service is moving to the foreground and within 24 h of
    // the provider's last check. If runBlockingMediaTablesBootstrap returns false, the local open
    // continues below.
    if (!movePlaybackServiceToForeground &&
        profile.type == ConnectionType.XTREAM &&
        counts.live > 0 &&
        (counts.movies <= 0 || counts.series <= 0) &&
        !mediaCheckedRecently(providerKey)
    ) {
        // Xtream profile with live channels but missing movies or series: try a blocking media load first.
        if (runBlockingMediaTablesBootstrap(
                profile = profile,
                reason = "Initialisation Films / Séries",
                destination = screen,
            )
        ) return
    }

    activityLog.record(ActivityLog.Event.LOCAL)
    startupBlocking = false
    appReady = true
    providerSwitchInProgress = false
    startupMaintenancePage.hide()
    showLocalCatalogStats(profile, counts)
    showStartupUpdateBanner(providerKey)
    connectionPage.setBusy(
        enabled = false,
        status = Tr.t("Base locale prete • aucune connexion fournisseur au demarrage")
    )
    BackupCoordinator.markCatalogRebuildCompleted(this)
    // The pending fullscreen flag only applies to the TV screen, so any other destination clears
    // it.
    if (screen != MainActivity.Screen.TV) tvStartupFullscreenPending = false
    // TV and HOME first try to reopen a remembered detail page. Every other screen, and a failed
    // reopen, falls through to ouvrirDestination.
    if ((screen != MainActivity.Screen.TV && screen != MainActivity.Screen.HOME) ||
        !rouvrirFicheMemorisee(Marque.appliquer("quavoLix avait été fermée pendant l'autre lecteur"))) {
        ouvrirDestination(screen)
    }
    // Background work is scheduled only after the local catalogue has been shown.
    scheduleEpgDueCheck()
    startBackgroundMediaRefresh()
}

/** Startup ends on the connection page, with a failed status: no catalogue to open. */
private fun MainActivity.finirSansCatalogue() {
    appReady = true
    startupBlocking = false
    providerSwitchInProgress = false
    showConnectionPage(true)
    connectionPage.setBusy(
        enabled = false,
        status = Tr.t("Aucun catalogue disponible. Une tentative a déjà eu lieu aujourd’hui ; utilisez Mettre à jour pour réessayer."),
        failed = true
    )
}

/**
 * The assistant can intercept any destination before its page is shown.
 */
internal fun MainActivity.ouvrirDestination(screen: MainActivity.Screen) {
    if (assistant.avantLaPage(screen)) return
    when (screen) {
        MainActivity.Screen.TV -> {
            // With the home theme, TV and HOME both open the home page; TV also clears its pending
            // fullscreen flag.
            if (AppTheme.accueil) { tvStartupFullscreenPending = false; showHomePage() }
            else showTvPageWhenForeground(splashFinished)
        }
        MainActivity.Screen.HOME -> {
            if (AppTheme.accueil) showHomePage()
            else showTvPageWhenForeground(splashFinished)
        }
        MainActivity.Screen.FILMS -> showFilmsPage()
        MainActivity.Screen.SERIES -> showSeriesPage()
        MainActivity.Screen.SETTINGS -> showSettingsPage()
        MainActivity.Screen.CONNECTION -> showConnectionPage(true)
        MainActivity.Screen.EPG -> showEpgPage()
        MainActivity.Screen.REPLAY -> showReplayPage()
        MainActivity.Screen.FAVORITES -> showFavoritesPage()
        MainActivity.Screen.HISTORY -> showHistoryPage()
        MainActivity.Screen.TONIGHT -> showTonightPage()
        MainActivity.Screen.MESSAGES -> showMessagesPage()
        MainActivity.Screen.HELP -> showHelpPage()
        // ACTOR has no page of its own here and opens the search page.
        MainActivity.Screen.SEARCH, MainActivity.Screen.ACTOR -> showSearchPage()
    }
}

/**
 * Does nothing during a provider switch. A sync starts only when the connection form's selected
 * type matches the active profile's type; otherwise the page asks for a provider.
 */
internal fun MainActivity.requestCatalogSync() {
    if (providerSwitchInProgress) return
    val profile = activeProfile
    if (profile != null && profile.type == connectionPage.currentType()) {
        startCatalogSync(profile)
    } else {
        connectionPage.showProviderRequired()
    }
}

internal fun MainActivity.startCatalogSync(profile: ConnectionProfile) {
    providerCatalogUpdateCoordinator.start(profile)
}

internal fun MainActivity.startConnection(data: ConnectionFormData) {
    // Refuses a new attempt while one is already running or while the host is paused.
    if (connectionPage.isBusy() || !hostResumed) return
    // Running updates and the provider network are stopped before the switch flag is raised.
    arreterMiseAJourEnCours()
    disconnectProviderNetwork(true)
    providerSwitchInProgress = true
    // The session captured here is checked again after connecting, before saving and after saving;
    // any change to providerSession drops this attempt's result.
    val session = providerSession
    if (!ProviderNetworkGate.authorizeRequests()) {
        providerSwitchInProgress = false
        return
    }
    connectionPage.setBusy(true, Tr.t("Connexion en cours…"))
    assistant.surDebutConnexion()
    // The future is kept in connectionFuture; the blocking connect call runs on the worker.
    connectionFuture = worker.submit(Runnable {
        val result = connectionController.connect(
            data.type, data.name, data.server, data.username, data.password, data.playlist
        )
        runOnUiThread {
            // Results of an older connection attempt are ignored.
            if (session != providerSession) return@runOnUiThread
            when (result) {
                is ConnectionResult.Success -> worker.execute {
                    // Save off the main thread, then apply the profile on the UI thread.
                    if (session != providerSession) return@execute
                    // A null value means the save succeeded; otherwise the value is the message
                    // shown to the user.
                    val saveError = connectionController.saveOrExplain(result.profile)
                    runOnUiThread {
                        if (session != providerSession) return@runOnUiThread
                        if (saveError != null) {
                            providerSwitchInProgress = false
                            connectionPage.setBusy(false, saveError, true)
                            assistant.surEchecConnexion(saveError)
                        } else {
                            // The licence is accepted and the profile made active only after a
                            // successful save.
                            LicenceApp.listeAcceptee(this)
                            activeProfile = result.profile
                            menu.setProviderName(result.profile.name)
                            providerSwitchInProgress = false
                            connectionPage.setActiveProfile(result.profile)
                            connectionPage.setBusy(
                                enabled = false,
                                status = Tr.f("%1\$s • profil enregistré", result.message)
                            )
                            // If the assistant takes over after a successful connection, the
                            // catalogue is not opened here.
                            if (assistant.surConnexionReussie()) return@runOnUiThread
                            openLocalProfileOrBootstrap(
                                result.profile,
                                "Initialisation du fournisseur",
                                MainActivity.Screen.TV,
                            )
                        }
                    }
                }
                is ConnectionResult.Failure -> {
                    // A failed connection clears the switch flag, so catalogue sync requests are
                    // accepted again.
                    providerSwitchInProgress = false
                    connectionPage.setBusy(false, result.message, true)
                    assistant.surEchecConnexion(result.message)
                }
            }
        }
    })
}
