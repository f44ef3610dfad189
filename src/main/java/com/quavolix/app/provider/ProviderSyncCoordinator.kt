/*
 * Runs catalog synchronisation for a connection profile, one at a time, on a single-thread worker,
 * and holds it back while a watch session is active. start, cancel and release each raise a
 * generation counter under a shared lock, so the running job can compare its request's generation
 * with the current one. That check decides whether the job continues, reports its result, or gives
 * way to a newer request. Cancelling an active sync runs on a second executor and stays counted as
 * in flight until it returns, which blocks new launches. Every path that frees the worker ends in
 * maybeLaunch, which starts any pending request.
 */
package com.quavolix.app.provider

import android.os.SystemClock

import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Issue
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.CatalogSyncResult
import com.quavolix.app.catalog.SyncProgress
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.loading.LoadingController
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sérialise le chargement des catalogues : une seule synchronisation à la fois,
 * suspendue tant qu'une session de lecture est active.
 */
class ProviderSyncCoordinator(
    private val loadingController: LoadingController,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
    private val cancellationWorker: ExecutorService = Executors.newSingleThreadExecutor()
) : ProviderSessionModule.WatchListener {
    /**
     * Every method defaults to a no-op. The coordinator calls them outside the lock, so an
     * implementation may call back into the coordinator.
     */
    interface Callback {
        fun onStarted() = Unit
        fun onPausedForPlayback() = Unit
        fun onResumedAfterPlayback() = Unit
        fun onProgress(progress: SyncProgress) = Unit
        fun onFinished(result: CatalogSyncResult) = Unit
    }

    /**
     * A request is stale once the coordinator's generation has moved past its own. Its late
     * progress and results are then dropped or rerouted.
     */
    data class Request(
        val generation: Long,
        val profile: ConnectionProfile,
        val callback: Callback
    )

    private val lock = Any()
    /**
     * Raised by start, cancel and release, so no earlier Request matches afterwards.
     */
    private var generation = 0L
    private var request: Request? = null
    /**
     * Set only in maybeLaunch. It is cleared when the run ends or when the worker refuses the
     * submission.
     */
    private var runningGeneration: Long? = null
    /**
     * Keeps one cancellation per running generation, even if start, cancel and the watch listener
     * all ask for it.
     */
    private var cancelRequestedForGeneration: Long? = null
    private var pausedByPlayback = false
    /**
     * While above zero, maybeLaunch refuses to start. This keeps a new sync from overlapping
     * cancelActiveSync of the previous one.
     */
    private var cancellationInFlight = 0
    private var released = false

    init {
        ProviderSessionModule.addWatchListener(this)
    }

    /**
     * Returns false if the network gate refuses or the coordinator is released. Example:
     * generation 3 is running and start creates request 4, so generation 3 gets a cancellation.
     * Launch waits until run 3 ends, and its cleanup then relaunches.
     */
    fun start(profile: ConnectionProfile, callback: Callback): Boolean {
        if (!ProviderNetworkGate.authorizeRequests()) return false

        // Read before taking the lock so the lock is never held across calls into
        // ProviderSessionModule. The callbacks below are likewise made after it is released.
        val syncPaused = ProviderSessionModule.isWatchActive()
        val needsCancellation: Long?
        synchronized(lock) {
            if (released) return false
            generation += 1
            request = Request(generation, profile, callback)
            pausedByPlayback = syncPaused
            needsCancellation = runningGeneration
        }

        callback.onStarted()
        if (syncPaused) callback.onPausedForPlayback()
        needsCancellation?.let(::requestCancellation)
        maybeLaunch(afterPlayback = false)
        return true
    }

    fun enCours(): Boolean = synchronized(lock) {
        runningGeneration != null && !released
    }

    /**
     * A session that begins marks the request paused and cancels the running sync. A session that
     * ends only attempts a launch, which rechecks every condition.
     */
    override fun onWatchSessionChanged(active: Boolean, watchSessionId: Long) {
        val callback: Callback
        val needsCancellation: Long?
        synchronized(lock) {
            val current = request
            if (current == null || released) return
            if (active) pausedByPlayback = true
            callback = current.callback
            needsCancellation = if (active) runningGeneration else null
        }
        if (active) {
            callback.onPausedForPlayback()
            needsCancellation?.let(::requestCancellation)
        } else maybeLaunch(afterPlayback = true)
    }

    /**
     * Clears the pending request without notifying its callback. A running job learns of this
     * through its abort predicate.
     */
    fun cancel() {
        val needsCancellation: Long?
        synchronized(lock) {
            generation += 1
            request = null
            pausedByPlayback = false
            needsCancellation = runningGeneration
        }
        needsCancellation?.let(::requestCancellation)
    }

    /**
     * The listener is removed first so no watch event can schedule work after the flags are set.
     * shutdownNow then stops both executors.
     */
    fun release() {
        ProviderSessionModule.removeWatchListener(this)
        synchronized(lock) {
            released = true
            generation += 1
            request = null
            pausedByPlayback = false
        }
        runCatching { loadingController.cancelActiveSync() }
            .onFailure { Erreurs.noter("provider", "annuler la synchronisation", it) }
        worker.shutdownNow()
        cancellationWorker.shutdownNow()
    }

    /**
     * Launches only when there is a request, nothing is running or being cancelled, no watch is
     * active and the network is allowed. Otherwise it returns silently, because a later event
     * calls it again.
     */
    private fun maybeLaunch(afterPlayback: Boolean) {
        val active: Request
        synchronized(lock) {
            active = request ?: return
            if (released || runningGeneration != null) return
            // Attend la fin d'une annulation encore en cours.
            if (cancellationInFlight > 0) return
            if (ProviderSessionModule.isWatchActive()) return
            // L'autorisation réseau est revérifiée juste avant de lancer le worker.
            if (!ProviderNetworkGate.isNetworkAllowed()) return
            runningGeneration = active.generation
            pausedByPlayback = false
        }
        if (afterPlayback) active.callback.onResumedAfterPlayback()
        // submit throws once the worker has been shut down. Resetting runningGeneration keeps
        // enCours from reporting a run that never started.
        runCatching { worker.submit { runSync(active) } }
            .onFailure {
                // Soumission refusée : la génération n'est plus considérée en cours.
                synchronized(lock) {
                    if (runningGeneration == active.generation) runningGeneration = null
                }
            }
    }

    private fun runSync(request: Request) {
        // Vrai quand le travail doit s'arrêter : requête remplacée ou annulée,
        // lecture active ou réseau interdit.
        val asksToAbort = {
            synchronized(lock) {
                released || this.request?.generation != request.generation || pausedByPlayback
            } || ProviderSessionModule.isWatchActive() ||
                !ProviderNetworkGate.isNetworkAllowed()
        }

        // Blocks until the background scheduler gives this job its turn, or until the predicate
        // asks to abort.
        ArrierePlan.attendreSonTour(Travail.CHAINES, asksToAbort)
        // The duration reported to lotFini counts from after the wait, so it excludes the queueing
        // time.
        var totalBudgetStartedAt = SystemClock.elapsedRealtime()
        var result: CatalogSyncResult? = null
        try {
            result = try {
                loadingController.sync(request.profile, asksToAbort) { progress ->
                    if (isCurrent(request)) request.callback.onProgress(progress)
                }
            } catch (cause: Throwable) {
                // Any exception becomes a Failure with empty counts. A blank or missing message
                // falls back to the translated generic text.
                CatalogSyncResult.Failure(
                    cause.message?.takeIf { it.isNotBlank() } ?: Tr.t("Synchronisation impossible"),
                    CatalogCounts()
                )
            }
        } finally {
            // Any outcome other than Success or Failure, including Cancelled or no result, is
            // reported as interrupted.
            ArrierePlan.lotFini(
                Travail.CHAINES,
                SystemClock.elapsedRealtime() - totalBudgetStartedAt,
                when (result) {
                    is CatalogSyncResult.Success -> Issue.FINI
                    is CatalogSyncResult.Failure -> Issue.ECHEC
                    else -> Issue.INTERROMPU
                }
            )

            val finalResult: CatalogSyncResult?
            var restartAfterPlayback = false
            var deliverCancelled = false
            var relaunchAfterPlayback = true
            synchronized(lock) {
                if (runningGeneration == request.generation) runningGeneration = null
                // Une requête plus récente a pu arriver entre-temps : ce résultat
                // appartient alors à une ancienne source.
                val stillRequested = !released && this.request?.generation == request.generation
                // The request survived but was paused for playback, so no result is delivered and
                // the same request is launched again.
                if (stillRequested && (pausedByPlayback || ProviderSessionModule.isWatchActive())) {
                    finalResult = null
                    restartAfterPlayback = true
                } else if (stillRequested) {
                    this.request = null
                    // The request is consumed here. Running out without a result is reported as a
                    // cancellation.
                    finalResult = result ?: CatalogSyncResult.Cancelled(CatalogCounts())
                } else {
                    finalResult = null
                    // Une nouvelle source demandée pendant ce run peut maintenant démarrer.
                    restartAfterPlayback = !released && this.request != null
                    relaunchAfterPlayback = pausedByPlayback
                    // Annulation sans requête de remplacement : le résultat annulé est transmis.
                    deliverCancelled = !released && this.request == null &&
                        result is CatalogSyncResult.Cancelled
                }
            }
            // The finally clause makes sure a throwing callback cannot stop the relaunch of the
            // next request.
            try {
                if (finalResult != null) request.callback.onFinished(finalResult)
                // Sent to the callback of the cancelled request itself, since no newer request
                // exists to receive anything.
                if (deliverCancelled && result != null) request.callback.onFinished(result)
            } finally {
                if (restartAfterPlayback) maybeLaunch(afterPlayback = relaunchAfterPlayback)
            }
        }
    }

    /**
     * Keeps progress from a superseded run away from its callback.
     */
    private fun isCurrent(request: Request): Boolean = synchronized(lock) {
        !released && this.request?.generation == request.generation
    }

    /**
     * Demande, une seule fois par génération en cours, l'annulation de la
     * synchronisation active sur le thread dédié.
     */
    private fun requestCancellation(generation: Long) {
        // Does nothing if the generation is no longer the running one, since no sync of that
        // generation remains to stop.
        synchronized(lock) {
            if (released || runningGeneration != generation ||
                cancelRequestedForGeneration == generation
            ) return
            cancelRequestedForGeneration = generation
            cancellationInFlight += 1
        }

        // L'annulation s'exécute sur son propre thread.
        cancellationWorker.execute { finishCancellation(generation) }
    }

    /**
     * The finally clause lowers the in-flight count even if cancelActiveSync throws. Launches
     * blocked during the cancellation then get another attempt.
     */
    private fun finishCancellation(generation: Long) {
        try {
            loadingController.cancelActiveSync()
        } finally {
            val relaunchAfterPlayback = synchronized(lock) {
                if (cancelRequestedForGeneration == generation) cancelRequestedForGeneration = null
                if (cancellationInFlight > 0) cancellationInFlight -= 1
                pausedByPlayback
            }
            // Les changements de watch active pendant cette courte fenêtre ne sont
            // pas rejoués ; on applique donc la politique actuelle après libération.
            maybeLaunch(afterPlayback = relaunchAfterPlayback)
        }
    }

}
