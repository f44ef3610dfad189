/*
 * Runs series catalog synchronization for Xtream profiles. Rebuilds, actor passes and imports run
 * on the caller's thread, while ensureLoaded queues a one-off catalog load on a single background
 * worker. Every path creates a fresh SeriesSynchronizer, publishes it in active so cancel can stop
 * it, and resets active in a finally block. Background jobs are tracked per provider key in
 * futures, which cancel interrupts and empties. Any other profile type is reported as success
 * without syncing.
 */
package com.quavolix.app.series

import android.content.Context
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.playback.ProviderNetworkGate
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

object SeriesBootstrap {
    /**
     * With a single thread, queued background loads run one after another and never at the same
     * time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Keyed by SeriesRepository.providerKeyOf, so one background load per provider is tracked at a
     * time.
     */
    private val futures = ConcurrentHashMap<String, Future<*>>()

    /** Avancements ignorés par défaut : reconstruction, acteurs et enregistrement depuis des fichiers. */
    @JvmStatic
    fun suivreProgression(progress: SeriesSynchronizer.Progress): Any = Unit

    @JvmStatic
    fun journaliserProgression(progress: SeriesSynchronizer.Progress): Any = Unit

    @JvmStatic
    fun afficherProgression(progress: SeriesSynchronizer.Progress): Any = Unit

    @Volatile
    var lastCatalogMessage: String = ""

    @Volatile
    private var active: SeriesSynchronizer? = null

    fun rebuildNow(
        context: Context,
        profile: ConnectionProfile,
        clearBeforeLoad: Boolean = false,
        onProgress: (SeriesSynchronizer.Progress) -> Unit = ::suivreProgression,
    ): Boolean {
        if (profile.type != ConnectionType.XTREAM) return true
        // Stops any queued or running load first, so the rebuild does not overlap a background
        // sync of the catalog.
        cancel()
        val synchronizer = SeriesSynchronizer(context)
        active = synchronizer
        return try {
            val result = synchronizer.syncCatalogPhase(profile, clearBeforeLoad, onProgress)
            lastCatalogMessage = result.message
            result.success
        } finally {
            if (active === synchronizer) active = null
        }
    }

    /** Lance en arrière-plan le chargement du catalogue s'il est vide et qu'aucun chargement n'est en cours. */
    fun ensureLoaded(
        context: Context,
        profile: ConnectionProfile,
    ) {
        if (profile.type != ConnectionType.XTREAM) return
        val key = SeriesRepository.providerKeyOf(profile)
        val existing = futures[key]
        // A finished, failed or cancelled future allows a new submission; only one still pending
        // blocks it.
        if (existing?.isDone == false) return
        val synchronizer = SeriesSynchronizer(context)
        // Nothing is queued when the provider already has catalog data.
        if (!synchronizer.isEmpty(profile)) return
        val future = worker.submit(
            Runnable {
                // The gate is checked on the worker thread when the job actually runs; if it
                // refuses, the job ends without syncing.
                if (!ProviderNetworkGate.authorizeRequests()) return@Runnable
                synchronize(synchronizer, profile)
            },
        )
        futures[key] = future
    }

    /** Le chargement du catalogue en fond, publié dans active le temps qu'il dure. */
    @JvmStatic
    fun synchronize(synchronizer: SeriesSynchronizer, profile: ConnectionProfile) {
        active = synchronizer
        try {
            synchronizer.syncCatalogPhase(profile)
        } finally {
            if (active === synchronizer) active = null
        }
    }

    fun cancel() {
        active?.cancel()
        // Passing true also interrupts a job already running on the worker, not just queued ones.
        futures.values.forEach { it.cancel(true) }
        futures.clear()
    }

    fun clearLocal(
        context: Context,
        profile: ConnectionProfile,
    ) {
        // Stops running syncs before the stored data is cleared.
        cancel()
        SeriesSynchronizer(context).clear(profile)
    }

    fun actorsNow(
        context: Context,
        profile: ConnectionProfile,
        onProgress: (SeriesSynchronizer.Progress) -> Unit = ::journaliserProgression,
    ): Boolean {
        if (profile.type != ConnectionType.XTREAM) {
            return true
        }
        val synchronizer = SeriesSynchronizer(context)
        active = synchronizer
        return try {
            synchronizer.syncActorsPhase(profile, onProgress).success
        } finally {
            if (active === synchronizer) active = null
        }
    }

    fun enregistrerDepuis(
        context: Context,
        profile: ConnectionProfile,
        depuis: File,
        vers: File,
        maxEpisodes: Long,
        garderCache: Boolean,
        replacer: Boolean,
        onProgress: (SeriesSynchronizer.Progress) -> Unit = ::afficherProgression,
    ): SeriesSynchronizer.Result {
        val synchronizer = SeriesSynchronizer(context)
        active = synchronizer
        try {
            val result = synchronizer.enregistrerDepuis(profile, depuis, vers, maxEpisodes, garderCache, replacer, onProgress)
            lastCatalogMessage = result.message
            return result
        } finally {
            if (active === synchronizer) active = null
        }
    }
}
