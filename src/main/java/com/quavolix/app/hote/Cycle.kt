/*
 * These extension functions carry MainActivity through its lifecycle. demarrerApplication builds
 * the stores, controllers, menu, root layout and startup dialogs. reprendreApplication and
 * suspendreApplication start and stop provider traffic, background completers and page work as the
 * host gains or loses the foreground. nouvelleIntention resets provider traffic for a new intent,
 * and detruireApplication and closeApplication release pages and workers. All of them share the
 * activity's fields, such as hostResumed, appReady, startupBlocking, the page references and the
 * workers. The others use catalogStore, epgManager, menu and the controllers, which
 * demarrerApplication assigns, so it has to run first.
 */
package com.quavolix.app.hote

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.quavolix.app.MainActivity
import com.quavolix.app.aide.Nouveautes
import com.quavolix.app.arriereplan.AncienneTacheDeNuit
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.assistant.PremiereInstallation
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.backup.BackupSnapshotStore
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.catalog.CatalogSynchronizer
import com.quavolix.app.catalog.MediaDetailsStore
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.connection.ConnectionController
import com.quavolix.app.connection.ConnectionRepository
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.dessin.EtatDessin
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.InfoConfidentialite
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.licence.MessagesServeur
import com.quavolix.app.loading.LoadingController
import com.quavolix.app.maintenance.DeviceProfile
import com.quavolix.app.maintenance.MediaCatalogBridge
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.CrashRecorder
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messages.ExitReports
import com.quavolix.app.metadata.ExtrasFicheTmdb
import com.quavolix.app.net.NetworkWatcher
import com.quavolix.app.net.SpeedHistory
import com.quavolix.app.organisation.OrganisationMoteur
import com.quavolix.app.playback.DerniereFermetureFlux
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.playback.SleepTimer
import com.quavolix.app.profils.Profils
import com.quavolix.app.reminder.Reminders
import com.quavolix.app.settings.AncienTunnelDirect
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telecommande.TelecommandeApp
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.DialogTheme
import com.quavolix.app.ui.common.FenetreDevant
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.Viewport
import com.quavolix.app.ui.connection.ConnectionPage
import com.quavolix.app.ui.connection.ProviderCatalogUpdateCoordinator
import com.quavolix.app.ui.marvin.MarvinCoordinator
import com.quavolix.app.ui.menu.AppMenu
import com.quavolix.app.ui.replay.ReplayCoordinator
import com.quavolix.app.ui.splash.SplashPage
import com.quavolix.app.ui.startup.StartupMaintenancePage
import com.quavolix.app.ui.tv.onHostPauseForSingleConnection
import com.quavolix.app.ui.tv.onHostResume
import com.quavolix.app.ui.tv.release
import com.quavolix.app.update.AncienneVersion
import com.quavolix.app.update.UpdateCoordinator
import java.util.concurrent.Callable

// Logique du cycle de vie de MainActivity.

internal fun MainActivity.closeApplication() {
    // A backup is scheduled before anything is torn down. Each page is then released and its
    // reference cleared, so no later call reaches a released page.
    BackupCoordinator.schedule(this)
    epgManager.cancelActiveRequests()
    disconnectProviderNetwork(true)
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
    // Ferme la tâche, puis termine le processus après un court délai.
    finishAndRemoveTask()
    ExitReports.noteQuit(this)
    // The kill runs on a separate daemon thread. Its 1200 ms sleep lets the main thread continue
    // after finishAndRemoveTask. An interrupted sleep is ignored, so killProcess still runs.
    Thread({
        try {
            Thread.sleep(1200)
        } catch (ignored: Throwable) {
        }
        Process.killProcess(Process.myPid())
    }, "quavolix-quit").apply { isDaemon = true }.start()
}

internal fun MainActivity.demarrerApplication(savedInstanceState: Bundle?) {
    // This flag is set to true here and back to false in detruireApplication.
    Profils.principalOuvert = true
    Viewport.init(this)
    CrashRecorder.install(this)
    NetworkWatcher.start(this)
    // This uses its own Handler rather than mainHandler, so clearing mainHandler on destroy does
    // not remove this 5-second post.
    Handler(Looper.getMainLooper()).postDelayed({
        TelecommandeApp.redemarrerSiAppairee(this)
    }, 5_000L)
    // Only a restored network acts: it reruns the external EPG check with false. A lost network is
    // ignored. The listener is kept in networkListener so detruireApplication can remove it.
    val listener = object : NetworkWatcher.Listener {
        override fun onLost() {}
        override fun onRestored(offlineMs: Long) {
            runExternalEpgIfDue(false)
        }
    }
    NetworkWatcher.addListener(listener)
    networkListener = listener
    ExitReports.collect(this)
    EtatDessin.brancher(this)
    SpeedHistory.init(this)
    DeviceProfile.noteIfNew(this)
    // When the sleep timer expires, it runs the same full shutdown as quitting.
    SleepTimer.attach(this) { closeApplication() }
    // A reminder opens its channel only if the app is ready, startup is not blocking, a profile is
    // active, and the reminder's providerKey equals that profile's key. If the app is ready but
    // the provider differs, a toast is shown instead. Before the app is ready, the reminder is
    // dropped without a message.
    Reminders.attach(this) { reminder ->
        val current = activeProfile
        val canOpenStoredChannel = appReady && !startupBlocking && current != null &&
                catalogStore.providerKey(current) == reminder.providerKey
        if (canOpenStoredChannel) {
            rememberOrigin()
            showTvPage(true, reminder.channelId, true)
        } else if (appReady && !startupBlocking) {
            Toast.makeText(
                this,
                Tr.f("Ce rappel concerne un autre fournisseur : " +
                        "activez-le dans %1\$s pour regarder cette chaîne.",
                    CheminReglages.ici(DestinationReglage.ABONNEMENTS)),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    PremiereInstallation.appliquer(this)
    // The theme must be loaded before any view is built, because the layout branch below reads its
    // rail, looping and marvin flags.
    AppTheme.load(this)
    DialogTheme.apply(this)
    // Chaque fenêtre automatique attend que l'autre soit fermée.
    UpdateCoordinator.peutProposer = {
        !startupBlocking && !Nouveautes.ouverte && FenetreDevant.libre(this)
    }
    // The "what's new" window asks for more than the update prompt does. It also needs appReady
    // and hostResumed, and it needs both the update window and the server-message window to be
    // closed. reprendreApplication and suspendreApplication toggle hostResumed, which makes this
    // answer change.
    Nouveautes.peutMontrer = {
        !startupBlocking && appReady && hostResumed &&
                !UpdateCoordinator.fenetreOuverte && !MessagesServeur.fenetreOuverte &&
                FenetreDevant.libre(this)
    }
    // The automatic windows are staggered: the update check at 8 s, "what's new" at 12 s and the
    // small-box warning at 15 s. Each one is skipped if the activity is already finishing.
    window.decorView.postDelayed({
        if (!isFinishing) Nouveautes.programmer(this)
    }, 12_000)
    window.decorView.postDelayed({
        if (!isFinishing) programmerAvertissementPetiteBox()
    }, 15_000)
    brancherLicence()
    brancherMessagesServeur()
    window.decorView.postDelayed({
        if (!isFinishing) UpdateCoordinator.checkAtStartup(this)
    }, 8_000)
    // Provider requests start suspended and any playback is force-closed. Only
    // ProviderNetworkGate.enterForeground in reprendreApplication, or a resumed host in
    // nouvelleIntention, opens requests again.
    ProviderNetworkGate.suspendRequests()
    ProviderPlaybackGuard.forceClose()
    window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
    )

    // profileStore stays local; only ConnectionController receives it.
    val profileStore = ProfileStore(this)
    catalogStore = CatalogStore(this)
    mediaCatalogBridge = MediaCatalogBridge(this)
    // catalogStore must exist first, because the shared EPG manager and both coordinators take it.
    // The replay and Marvin coordinators also share this one epgManager.
    epgManager = EpgManager.shared(this, catalogStore)
    replayCoordinator = ReplayCoordinator(this, catalogStore, epgManager)
    marvinCoordinator = MarvinCoordinator(
        this,
        catalogStore,
        epgManager,
        actionsMarvin(),
    )
    settingsStore = SettingsStore(this)
    historyStore = HistoryStore(this)
    mediaDetailsStore = MediaDetailsStore(this)
    connectionController = ConnectionController(ConnectionRepository(), profileStore)
    // Each success message from the catalog synchronizer is written to the activity log as
    // CATALOG_OK.
    loadingController = LoadingController(
        catalogStore,
        CatalogSynchronizer(
            catalogStore,
            filesDir,
            cacheDir,
        ) { message ->
            ActivityLog(applicationContext).record(ActivityLog.Event.CATALOG_OK, message)
        },
    )
    BackupCoordinator.schedule(this)
    ArrierePlan.brancher(this)
    ExtrasFicheTmdb.brancher(this)
    AncienneTacheDeNuit.annulerUneFois(this)
    AncienTunnelDirect.effacerUneFois(this)

    // The connection page reaches back into the activity through these callbacks: connect, sync
    // the catalog, focus the CONNECTION menu entry, delete the provider and pick a provider file.
    connectionPage = ConnectionPage(
        this,
        this::startConnection,
        this::requestCatalogSync,
        { menu.focusAction(AppMenu.Active.CONNECTION) },
        { requestProviderDeletion() },
        this::choisirFichierFournisseur,
    )
    // This is created after connectionPage and loadingController, because it takes both.
    providerCatalogUpdateCoordinator = ProviderCatalogUpdateCoordinator(
        this,
        loadingController,
        connectionPage,
        this::showLocalCatalogStats,
        this::fillMediaCatalogAfterTv,
    )
    // Chaque entrée du menu (sauf Favoris) libère d'abord la page des favoris.
    menu = AppMenu(
        this,
        { exitConfirmation.show() },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showFilmsPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showTvPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showSeriesPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showEpgPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showReplayPage()
        },
        {
            clearOrigin()
            showFavoritesPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showHistoryPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showSettingsPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showMessagesPage()
        },
        this::restorePageFocusFromMenu,
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showSearchPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showTonightPage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showHomePage()
        },
        {
            clearOrigin()
            favoritesPage?.release()
            favoritesPage = null
            showHelpPage()
        },
        { TelecommandeApp.ouvrir(this) },
    )
    // The kit supplies the page background and the vh sizes used by every layout branch.
    val kit = UiKit(this, true)
    // La page active se loge dans ce pageHost.
    pageHost = FrameLayout(this)
    val theme = AppTheme

    // Exactly one of the four layouts is built. Each one sets appRoot and the content view, and
    // each one places pageHost.
    if (theme.rail) {
        // Rail vertical à gauche : le contenu est décalé de la largeur du rail.
        installRailFoldRule()
        val rootView = FrameLayout(this).apply {
            background = kit.pageBackground()
            addView(pageHost, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply { leftMargin = kit.vh(0.128f) })
            // Here menu.view is a left column spanning the full height, laid over pageHost's left
            // margin.
            addView(menu.view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.TOP or Gravity.START
            ))
        }
        appRoot = rootView
        setContentView(rootView)
    } else if (theme.looping) {
        // La page occupe l'écran entier, le menu s'y superpose en bas.
        val rootView = FrameLayout(this).apply {
            background = kit.pageBackground()
            addView(pageHost, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            addView(menu.view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ))
        }
        appRoot = rootView
        setContentView(rootView)
    } else if (theme.marvin) {
        // Marvin : la page occupe tout l'écran, sans menu dans la racine.
        val rootView = FrameLayout(this).apply {
            background = kit.pageBackground()
            addView(pageHost, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        appRoot = rootView
        setContentView(rootView)
    } else {
        val rootView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = kit.pageBackground()
            // Menu en haut, la page dessous.
            addView(menu.view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                kit.vh(0.165f)
            ))
            // A height of 0 with weight 1 gives the page all the vertical space left under the
            // menu row, which is kit.vh(0.165f) tall.
            addView(pageHost, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f   // la page remplit le reste
            ))
        }
        appRoot = rootView
        setContentView(rootView)
    }
    // When barre is positive, the window turns black and the content is padded by barre at the top
    // and bottom. For example, a barre of 40 leaves 40-pixel black bands above and below the app.
    if (Viewport.barre > 0) {
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        findViewById<ViewGroup>(android.R.id.content)?.setPadding(0, Viewport.barre, 0, Viewport.barre)
    }
    // API 33+ : le retour système passe par handleBackNavigation.
    if (Build.VERSION.SDK_INT >= 33) {
        // The callback is kept in systemBackCallback so detruireApplication can unregister this
        // exact instance.
        val callback = OnBackInvokedCallback { handleBackNavigation() }
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            callback,
        )
        systemBackCallback = callback
    }
    monterBarreEtat()
    // The maintenance page is created before the recovery check, so detruireApplication can call
    // hide on it even after the early return below.
    startupMaintenancePage = StartupMaintenancePage(this)
    // Reprise d'une restauration interrompue : en cas d'échec, aucune connexion n'est ouverte.
    val reprise = runCatching { BackupSnapshotStore(this).recoverInterruptedRestore() }
    reprise.exceptionOrNull()?.let { erreur ->
        Erreurs.noter("backup", "récupérer une restauration interrompue", erreur)
    }
    // On failure, startupBlocking is set and the function returns before the splash and the
    // profile prefetch, so no profile loads. The dialog cannot be cancelled. Réessayer recreates
    // the activity, which reruns this whole function, including recovery.
    val recuperationBloque = reprise.isFailure
    if (recuperationBloque) {
        startupBlocking = true
        // leftScreenDuringUpdate is reset here; suspendreApplication sets it whenever the host
        // pauses while startupBlocking is true.
        leftScreenDuringUpdate = false
        DialogButtons.builder(this).apply {
            setTitle(Tr.t("Restauration interrompue"))
            setMessage(Tr.t(
                "La configuration précédente n’a pas pu être récupérée. " +
                    "Aucune connexion ne sera ouverte."))
            setPositiveButton(Tr.t("Réessayer")) { _, _ -> recreate() }
            setNegativeButton(Tr.t("Quitter")) { _, _ -> exitConfirmation.show() }
            setCancelable(false)
            show()
        }
        return
    }

    // This notice is informational only: startup continues past the dialog either way.
    if (BackupCoordinator.takeJournalSetAsideNotice(this)) {
        DialogButtons.builder(this).apply {
            setMessage(Tr.f(
                "La restauration précédente avait été interrompue et son " +
                    "filet de sécurité était illisible : il a été mis de côté. " +
                    "Vérifiez votre configuration (%1\$s).",
                CheminReglages.ici(DestinationReglage.ABONNEMENTS)))
            setPositiveButton("OK", null)
            show()
        }
    }
    // Lecture du profil enregistré et de son résumé en arrière-plan pendant le splash.
    startupPrefetch = runCatching {
        // The task loads the saved profile on worker. It computes the catalog summary only when a
        // profile exists, otherwise counts is null. If submit itself throws, the error is logged
        // and startupPrefetch stays null.
        worker.submit(Callable {
            val profile = connectionController.loadSavedProfile()
            val counts = if (profile != null) loadingController.summary(profile) else null
            MainActivity.StartupSnapshot(profile, counts)
        })
    }.onFailure { erreur ->
        Erreurs.noter("hote", "lancer la lecture de démarrage", erreur)
    }.getOrNull()

    // The startup cleanup runs after the splash. Only when that cleanup completes are
    // splashFinished set and the saved profile loaded. reprendreApplication later passes
    // splashFinished to showTvPage.
    SplashPage(this).show {
        menageAuDemarrage {
            splashFinished = true
            loadSavedProfile()
        }
    }
}

/**
 * Teardown releases pages, coordinators, the menu and pending mainHandler posts. Only after that
 * does it stop the three executors with shutdownNow, which also interrupts any running tasks.
 */
internal fun MainActivity.detruireApplication() {
    EtatDessin.debrancher()
    debrancherLicence()
    debrancherMessagesServeur()
    TelecommandeApp.arreter()
    networkListener?.let { NetworkWatcher.removeListener(it) }
    networkListener = null
    // This matches the true set at the start of demarrerApplication.
    Profils.principalOuvert = false
    clearOrigin()
    tmdbCompleter.stop()
    epgManager.cancelActiveRequests()
    effaceurFournisseur.arreter()
    disconnectProviderNetwork(true)
    epgPage?.release()
    epgPage = null
    tvPage?.release()
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    historyPage?.release()
    settingsPage?.release()
    replayCoordinator.release()
    marvinCoordinator.release()
    libererPageMarvin()
    backupFlow.release()
    providerCatalogUpdateCoordinator.release()
    exitConfirmation.release()
    barreEtat?.liberer()
    barreEtat = null
    if (Build.VERSION.SDK_INT >= 33) {
        // This unregisters the same callback that demarrerApplication registered on API 33 and
        // above.
        systemBackCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
    }
    menu.release()
    // Removing every callback and message also drops any pending epgDueCheck and any other post
    // made through mainHandler.
    mainHandler.removeCallbacksAndMessages(null)
    worker.shutdownNow()
    maintenanceWorker.shutdownNow()
    cancellationWorker.shutdownNow()
    startupMaintenancePage.hide()
}

/**
 * Provider requests are suspended first. They reopen at once only if the host is resumed;
 * otherwise they wait for reprendreApplication.
 */
internal fun MainActivity.nouvelleIntention(intent: Intent) {
    // Nouvelle intention : on coupe les requêtes fournisseur et la lecture en cours.
    ProviderNetworkGate.suspendRequests()
    if (hostResumed) ProviderNetworkGate.enterForeground()
    ProviderPlaybackGuard.forceClose()
    setIntent(intent)
    val current = activeProfile
    // The blocking bootstrap runs only for an active, ready, unblocked profile whose provider key
    // says a startup update is due.
    if (current != null && appReady && !startupBlocking &&
        startupUpdateDue(catalogStore.providerKey(current))
    ) {
        runBlockingProviderBootstrap(
            current,
            "Mise à jour au démarrage",
            screen,
        )
    }
}

internal fun MainActivity.reprendreApplication() {
    // This is set first, because Nouveautes.peutMontrer reads hostResumed.
    hostResumed = true
    AncienneVersion.verifier(this) { closeApplication() }
    fermerLecteursExternes()
    healthMonitor.start()
    LicenceApp.auPremierPlan(this)
    UpdateCoordinator.auRetour(this)
    // The privacy notice is skipped while the assistant is running.
    if (!assistant.enCours()) {
        InfoConfidentialite.afficherSiBesoin(this)
    }
    // The background services start on every resume, even when the checks below return early.
    ProviderNetworkGate.enterForeground()
    tmdbCompleter.start()
    OrganisationMoteur.attacher(this)
    // Un démarrage différé passe avant tout le reste.
    deferredStartup.take()?.let {
        it()
        return
    }
    // Resume stops here while the app is not ready, while startup is blocking, during a
    // configuration transfer, or when the backup says the catalog must be rebuilt.
    if (!appReady || startupBlocking || configurationTransferBusy ||
        BackupCoordinator.needsCatalogRebuild(this)
    ) return
    if (parentalReopen && screen != MainActivity.Screen.CONNECTION) {
        // Retour du contrôle parental : la fiche mémorisée, sinon la télévision.
        parentalReopen = false
        pendingTvAfterResume = false
        // This returns false when no other-player return is remembered, and then the TV page opens
        // instead.
        if (!rouvrirFicheMemorisee("contrôle parental actif")) {
            showTvPage(splashFinished)
        }
    } else if (pendingTvAfterResume) {
        pendingTvAfterResume = false
        showTvPage(splashFinished)
    } else {
        // Notifier les pages ouvertes (télé / films / séries).
        tvPage?.onHostResume()
        filmPage?.onHostResume()
        seriesPage?.onHostResume()
    }
    refreshTonightEntry()
    // This reschedules the EPG check that suspendreApplication removed from mainHandler.
    scheduleEpgDueCheck()
}

/**
 * It returns false with no side effect when nothing is remembered. Otherwise the remembered entry
 * is forgotten first, so it reopens only once. Any type other than "SERIES" is treated as a film,
 * and only series pass the episode.
 */
internal fun MainActivity.rouvrirFicheMemorisee(reason: String): Boolean {
    val past = AutreLecteur.retourMemorise(this) ?: return false
    AutreLecteur.oublierRetour(this)
    tvStartupFullscreenPending = false
    activityLog.record(
        ActivityLog.Event.AUTRE_LECTEUR,
        "Retour de l'autre lecteur : fiche (" +
            "${if (past.type == "SERIES") "série" else "film"}" +
            ") rouverte au lieu de la télévision ($reason)",
    )
    if (past.type == "SERIES") {
        showSeriesPage(
            true,
            past.id,
            true,
            past.episode,
        )
    } else showFilmsPage(
        true,
        past.id,
        true,
    )
    return true
}

internal fun MainActivity.suspendreApplication() {
    // Lu avant toute coupure : une lecture réservée est notée comme dernier flux fermé.
    val flux = ProviderNetworkGate.isPlaybackReserved()
    // A pause during a blocking startup is recorded here; the failed-recovery branch of
    // demarrerApplication resets this flag.
    if (startupBlocking) {
        leftScreenDuringUpdate = true
    }
    // Once this is false, nouvelleIntention leaves provider requests suspended and Nouveautes
    // cannot show.
    hostResumed = false
    healthMonitor.stop()
    // This prevents an EPG check from firing while the host is paused; reprendreApplication
    // schedules it again.
    mainHandler.removeCallbacks(epgDueCheck)
    ProviderNetworkGate.suspendRequests()
    OrganisationMoteur.detacher()
    completionPleine?.arreter()
    tmdbCompleter.stop()
    // Every running network, sync and completion task is cancelled before the pages pause, so no
    // request survives the pause.
    connectionController.cancelActiveRequest()
    providerCatalogUpdateCoordinator.cancel()
    mediaCatalogBridge.cancel()
    loadingController.cancelActiveSync()

    // The startup update cancel hook is optional and is called only when it is set.
    cancelStartupUpdate?.invoke()
    tvPage?.onHostPauseForSingleConnection()
    filmPage?.onHostPauseForSingleConnection()
    seriesPage?.onHostPauseForSingleConnection()
    epgPage?.onHostPauseForSingleConnection()
    replayCoordinator.onHostPause()
    marvinCoordinator.onHostPause()
    marvinPage?.onHostPause()
    searchPage?.onHostPause()
    epgManager.cancelActiveRequests()
    ProviderPlaybackGuard.forceClose()
    if (flux) {
        // The note relies on flux, which was read before suspendRequests and forceClose cut the
        // reservation.
        DerniereFermetureFlux(this).noter()
    }
    // A backup is scheduled on every pause, just as it is on quit.
    BackupCoordinator.schedule(this)
}
