/*
 * Runs MainActivity's blocking startup updates of a provider catalogue, the background save of
 * films and series lists, and the bottom startup banner. A blocking films/series update sets
 * startupBlocking, increments updateId and shows progress rings. A one-second ticker on
 * mainHandler redraws the rings from atomics that the maintenanceWorker callbacks fill in. Each
 * stage checks isBootstrapCurrent, so a run whose session, profile or updateId has changed
 * finishes without touching the UI. finishBlockingProviderBootstrap clears the blocking state,
 * opens the destination and starts the background refresh, which backgroundMediaRunning keeps to a
 * single run.
 */
package com.quavolix.app.hote

import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.quavolix.app.MainActivity
import com.quavolix.app.MainActivity.Screen
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DeviceClass
import com.quavolix.app.maintenance.MediaCatalogBridge
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.startup.StartupMaintenancePage
import com.quavolix.app.ui.tv.onHostPauseForSingleConnection

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Returns true when stop() has set the flag, a newer run has replaced this one, or the host is
 * paused. It is passed to fillMissing as its abort test.
 */
internal fun shouldAbortBootstrap(
    stopped: AtomicBoolean,
    activity: MainActivity,
    session: Long,
    profile: ConnectionProfile,
    updateId: Long
): Boolean =
    stopped.get() ||
        !isBootstrapCurrent(session, activity, profile, updateId) ||
        !activity.hostResumed

/**
 * A run stays current only while all three values captured at its start still match the activity.
 * Incrementing updateId for a later run makes this false for every earlier run.
 */
private fun isBootstrapCurrent(
    session: Long,
    activity: MainActivity,
    profile: ConnectionProfile,
    updateId: Long
): Boolean =
    session == activity.providerSession &&
        activity.activeProfile == profile &&
        updateId == activity.updateId

/**
 * Integer division truncates: 1_250_000 gives "1 M", 12_345 gives "12 k", and 9_999 stays "9999".
 */
internal fun MainActivity.compactCount(value: Int): String = when {
    value >= 1_000_000 -> "${value / 1_000_000} M"
    value >= 10_000 -> "${value / 1_000} k"
    else -> value.toString()
}

/**
 * Converts a fraction to permille and clamps it, so 0.4567 gives 456, 1.2 gives 1000 and -0.1
 * gives 0.
 */
internal fun setPermille(target: AtomicInteger, value: Float) {
    target.set((value * 1000f).toInt().coerceIn(0, 1000))
}

internal fun setDetailIfActive(
    stopped: AtomicBoolean,
    detail: AtomicReference<String>,
    text: String
) {
    // After stop() has set the flag, later progress text is dropped so the stopping message stays
    // on screen.
    if (!stopped.get()) detail.set(text)
}

internal fun MainActivity.removeStartupBanner(banner: TextView, root: ViewGroup) {
    // The identity check keeps a delayed removal of an older banner from removing the newer banner
    // that replaced it.
    if (startupBanner === banner) {
        root.removeView(banner)
        startupBanner = null
    }
}

/**
 * null means the films result is not known yet, and mediaRings receives it as such.
 */
internal fun setFilmsOk(target: AtomicReference<Boolean?>, value: Boolean) {
    target.set(value)
}

internal fun MainActivity.finishBlockingProviderBootstrap(
    profile: ConnectionProfile,
    destination: Screen,
    forcerGuide: Boolean = false
) {
    startupBlocking = false
    appReady = true
    startupMaintenancePage.hide()
    providerSwitchInProgress = false
    // The pending fullscreen flag survives only when the destination is the TV screen.
    if (destination != Screen.TV) {
        tvStartupFullscreenPending = false
    }
    ouvrirDestination(destination)
    runExternalEpgIfDue(forcer = forcerGuide)
    startBackgroundMediaRefresh()
}

internal fun MainActivity.saveMediaListsInBackground(
    profile: ConnectionProfile
) {
    try {
        // runCatching catches every Throwable. A failure is logged and clears
        // enregistrementCatalogue.
        runCatching { enregistrerListesEnFond(profile) }
            .onFailure { error ->
                Erreurs.noter("chargement", "enregistrer les films et séries en arrière-plan", error)
            }
            .onFailure { enregistrementCatalogue = null }
    } finally {
        // Reset in finally, even after a failure, so that startBackgroundMediaRefresh can start a
        // new run.
        backgroundMediaRunning = false
    }
}

internal fun MainActivity.showStartupUpdateBanner(key: String, fatalMessage: String? = null) {
    // Priority order: the disabled notice, then the last-failure notice, then fatalMessage. With
    // none of these, the function returns and shows no banner.
    val message = when {
        !startupUpdate.enabled(key) ->
            Tr.f(
                "Mise à jour au démarrage désactivée  ·  %1\$s",
                CheminReglages.ici(DestinationReglage.ABONNEMENTS)
            )
        startupUpdate.lastFailureAt(key) > 0L ->
            Tr.t("Dernière mise à jour non aboutie  ·  vos listes enregistrées sont utilisées  ·  Mes abonnements › Mettre à jour maintenant pour réessayer")
        fatalMessage != null -> fatalMessage
        else -> return
    }
    val root = findViewById<ViewGroup>(android.R.id.content) ?: return
    // Only one banner is shown at a time.
    startupBanner?.let(root::removeView)
    val kit = UiKit(this)
    val banner = TextView(this).apply {
        text = message
        setTextColor(Color.WHITE)
        kit.textPx(this, 0.018f)
        gravity = Gravity.CENTER
        setPadding(kit.vw(0.02f), kit.vh(0.012f), kit.vw(0.02f), kit.vh(0.012f))
        background = kit.roundedBackground(
            if (message == fatalMessage) Color.argb(235, 0, 90, 200) else Color.argb(230, 150, 70, 20),
            14f
        )
        isFocusable = false
        isClickable = false
        elevation = kit.dp(12).toFloat()
    }
    // -2 is WRAP_CONTENT for both width and height.
    val lp = FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
        bottomMargin = kit.vh(0.04f)
    }
    root.addView(banner, lp)
    startupBanner = banner
    // The banner removes itself after 12 s, unless a newer banner has already replaced it.
    mainHandler.postDelayed({ removeStartupBanner(banner, root) }, 12_000L)
}

/**
 * An update is due only when the startup update is enabled for the key and the daily refresh
 * reports it due.
 */
internal fun MainActivity.startupUpdateDue(key: String): Boolean {
    if (!startupUpdate.enabled(key)) return false
    return dailyRefresh.due(key)
}

/**
 * Blocks the calling thread, polling every 100 ms for up to 10 s, and returns at the deadline even
 * if the refresh is still busy.
 */
internal fun MainActivity.stopBackgroundMediaForBlockingUpdate() {
    if (backgroundMediaBusy) {
        mediaCatalogBridge.cancel()
        val deadline = SystemClock.elapsedRealtime() + 10_000L
        while (backgroundMediaBusy && SystemClock.elapsedRealtime() < deadline) Thread.sleep(100)
    }
}

internal fun MainActivity.startBackgroundMediaRefresh() {
    val profile = activeProfile ?: return
    // The flag is set before execute, so a second call made before the worker starts is ignored.
    if (backgroundMediaRunning) return
    backgroundMediaRunning = true
    backgroundMediaWorker.execute { saveMediaListsInBackground(profile) }
}

internal fun MainActivity.mediaTimingText(
    result: MediaCatalogBridge.Result,
    startedAt: Long,
    bootstrapId: String
): String {
    // Truncated to whole seconds: a start 65 400 ms ago gives 65 s.
    val totalSeconds = (SystemClock.elapsedRealtime() - startedAt) / 1000L
    val filmsSeconds = result.filmsSeconds
    val seriesSeconds = result.seriesSeconds
    val movies = result.counts.movies
    val series = result.counts.series
    val device = DeviceClass.summary.ifBlank { "appareil inconnu" }
    return "Films et séries actualisés $bootstrapId en $totalSeconds s " +
        "(films $filmsSeconds s, séries $seriesSeconds s) · $movies films · $series séries · $device"
}

internal fun MainActivity.runBlockingMediaTablesBootstrap(
    profile: ConnectionProfile,
    reason: String,
    destination: Screen,
    forceRefresh: Boolean = false
): Boolean {
    val permille = AtomicInteger(-1)
    // Returns false without changing any state when a blocking update is already running or the
    // host is paused. Once the update job is submitted, the function returns true.
    if (startupBlocking || !hostResumed) return false
    val filmsOk = AtomicReference<Boolean?>(null)
    if (!ProviderNetworkGate.authorizeRequests()) return false
    cancelProviderMaintenance()
    ProviderPlaybackGuard.forceClose()
    startupBlocking = true
    leftScreenDuringUpdate = false
    appReady = false
    val session = providerSession
    updateId += 1L
    val id = updateId
    val cancelled = AtomicBoolean(false)
    val detail = AtomicReference("TV locale conservée • préparation Films / Séries…")
    val started = SystemClock.elapsedRealtime()

    fun stop() {
        // compareAndSet makes stop() act only once, whether it is called through
        // cancelStartupUpdate or by the page's stop action.
        if (!cancelled.compareAndSet(false, true)) return
        detail.set("Arrêt en cours • TV locale conservée…")
        mediaCatalogBridge.cancel()
    }

    cancelStartupUpdate = ::stop
    startupMaintenancePage.showRings(
        reason,
        StartupMaintenancePage.mediaRings(-1, null),
        Tr.t(detail.get()),
        ::stop
    )
    // Refreshes the progress rings every second while this update is still the current one.
    val ticker = object : Runnable {
        override fun run() {
            // Once the run is stale or blocking has ended, the ticker stops rescheduling itself.
            if (!isBootstrapCurrent(session, this@runBlockingMediaTablesBootstrap, profile, id) || !startupBlocking) {
                return
            }
            val elapsed = (SystemClock.elapsedRealtime() - started) / 1000L
            startupMaintenancePage.updateRings(
                reason,
                StartupMaintenancePage.mediaRings(permille.get(), filmsOk.get()),
                Tr.f("%1\$s\n%2\$d s écoulées • TV locale intacte", Tr.t(detail.get()), elapsed)
            )
            mainHandler.postDelayed(this, 1000L)
        }
    }
    mainHandler.post(ticker)
    maintenanceFuture = maintenanceWorker.submit(Runnable {
        var counts: CatalogCounts? = null
        var incomplete = false
        try {
            // Waits for any background refresh to stop before starting, so the two catalogue jobs
            // never run together.
            stopBackgroundMediaForBlockingUpdate()
            // Defaults to the stored summary, so the finish step shows stats even when the fill is
            // skipped.
            counts = loadingController.summary(profile)
            if (isBootstrapCurrent(session, this, profile, id) && !cancelled.get() && hostResumed) {
                val result = mediaCatalogBridge.fillMissing(
                    profile,
                    forceRefresh,
                    { shouldAbortBootstrap(cancelled, this, session, profile, id) },
                    { text -> setDetailIfActive(cancelled, detail, text) },
                    { progress -> setPermille(permille, progress) },
                    { ok -> setFilmsOk(filmsOk, ok) }
                )
                counts = result.counts
                // The update counts as incomplete when either films or series are not ready.
                incomplete = !(result.filmsReady && result.seriesReady)
                // Only a run that was not cancelled records the provider as media-checked.
                if (!result.cancelled) {
                    markMediaChecked(catalogStore.providerKey(profile))
                }
            }
        } catch (error: Exception) {
            Erreurs.noter("hote", "mettre à jour les films et séries au démarrage", error)
            incomplete = true
            // After a failure, the counts are read back from storage so that the local stats stay
            // accurate.
            counts = loadingController.summary(profile)
        } finally {
            // Clears any interrupt status left on the worker thread by cancellation, so it does
            // not carry over to that thread's next task.
            Thread.interrupted()
            mainHandler.removeCallbacks(ticker)
            runOnUiThread {
                // A stale run does nothing here and leaves the screen to the newer run.
                if (isBootstrapCurrent(session, this, profile, id)) {
                    cancelStartupUpdate = null
                    counts?.let { showLocalCatalogStats(profile, it) }
                    finishBlockingProviderBootstrap(profile, destination)
                    // The incomplete notice is shown only when live channels exist to fall back
                    // on.
                    if (incomplete && (counts?.live ?: 0) > 0) {
                        connectionPage.setBusy(false, Tr.t("TV locale prête • Films/Séries incomplets"))
                    }
                }
            }
        }
    })
    return true
}

internal fun MainActivity.runBlockingProviderBootstrap(
    profile: ConnectionProfile,
    key: String,
    destination: Screen,
    tvFullscreen: Boolean = false,
    forceRefresh: Boolean = false,
    preserveCurrentPlayback: Boolean = tvFullscreen
) {
    // Returns at once when a blocking update is already running, so two updates never overlap.
    if (startupBlocking) return
    if (!hostResumed) {
        // While paused, the update is deferred only when the app is not yet ready. If it is
        // already ready, the request is dropped.
        if (!appReady) {
            deferredStartup.defer {
                // On return, RegleMiseAJourDuJour decides between re-checking through
                // openLocalProfileOrBootstrap and rerunning this call with the same arguments.
                if (RegleMiseAJourDuJour.aRevoirAuRetour(key, tvFullscreen, forceRefresh)) {
                    openLocalProfileOrBootstrap(profile, key, destination)
                } else {
                    runBlockingProviderBootstrap(
                        profile,
                        key,
                        destination,
                        tvFullscreen,
                        forceRefresh,
                        preserveCurrentPlayback
                    )
                }
            }
        }
        return
    }
    if (!ProviderNetworkGate.authorizeRequests()) return
    cancelProviderMaintenance()
    // The TV page is paused before playback is force-closed, so that no other connection to the
    // provider stays open.
    tvPage?.onHostPauseForSingleConnection()
    ProviderPlaybackGuard.forceClose()
    startupBlocking = true
    appReady = false
    leftScreenDuringUpdate = false
    // The flags above are set first, and MajFournisseurDemarrage then carries out the rest of the
    // update.
    MajFournisseurDemarrage(
        this,
        profile,
        key,
        destination,
        tvFullscreen,
        forceRefresh,
        preserveCurrentPlayback
    ).lancer()
}
