/*
 * Starts, runs and cancels movie catalogue synchronisations, each through a new FilmSynchronizer.
 * Background catalogue loads run one at a time on a single-thread executor and are tracked per
 * provider key in futures, while the other calls run on the caller's thread. Each run puts its
 * synchronizer in active for its duration so that cancel() can stop it. Most entry points ignore
 * profiles that are not XTREAM.
 */
package com.quavolix.app.film

import android.content.Context
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.playback.ProviderNetworkGate
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Lance et annule les synchronisations du catalogue films. */
object FilmBootstrap {

    // Progression ignoree par defaut.
    private fun ignoreActorsProgress(progress: FilmSynchronizer.Progress) = Unit
    private fun ignoreEnregistrerProgress(progress: FilmSynchronizer.Progress) = Unit
    private fun ignoreRebuildProgress(progress: FilmSynchronizer.Progress) = Unit

    // Un seul worker pour les synchronisations de fond.
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Keyed by provider key, this lets ensureLoaded skip a provider whose load is still pending or
     * running.
     */
    private val futures = ConcurrentHashMap<String, Future<*>>()
    /**
     * Holds a single synchronizer, and cancel() reaches whichever run set it last.
     */
    @Volatile private var active: FilmSynchronizer? = null

    /**
     * Holds the message from the last rebuildNow or enregistrerDepuis result; the background load
     * never sets it.
     */
    @Volatile
    var lastCatalogMessage: String = ""

    fun ensureLoaded(context: Context, profile: ConnectionProfile) {
        if (profile.type != ConnectionType.XTREAM) return
        val key = FilmRepository.providerKeyOf(profile)
        val running = futures[key]
        // A finished future does not block a new load, but a pending or running one does.
        if (running != null && !running.isDone) return
        val sync = FilmSynchronizer(context)
        // The background load is submitted only when this profile's local catalogue is empty.
        if (!sync.isEmpty(profile)) return
        val catalog = Runnable { runCatalogSyncGated(sync, profile) }
        futures[key] = worker.submit(catalog)
    }

    fun rebuildNow(context: Context, profile: ConnectionProfile, force: Boolean = false,
                   onProgress: (FilmSynchronizer.Progress) -> Unit = ::ignoreRebuildProgress): Boolean {
        if (profile.type != ConnectionType.XTREAM) return true
        // Cancels background loads and any active run first, then runs the catalogue phase
        // synchronously.
        cancel()
        val sync = FilmSynchronizer(context)
        active = sync
        return try {
            val result = sync.syncCatalogPhase(profile, force, onProgress)
            lastCatalogMessage = result.message
            result.success
        } finally { active = null }
    }

    fun actorsNow(context: Context, profile: ConnectionProfile,
                  onProgress: (FilmSynchronizer.Progress) -> Unit = ::ignoreActorsProgress): Boolean {
        if (profile.type != ConnectionType.XTREAM) return true
        val sync = FilmSynchronizer(context)
        active = sync
        return try { sync.syncActorsPhase(profile, onProgress).success } finally { active = null }
    }

    fun enregistrerDepuis(context: Context, profile: ConnectionProfile, movieFile: File,
                          seriesFile: File, contentTruncatedBytes: Long,
                          catalogueComplet: Boolean, detailsComplets: Boolean,
                          onProgress: (FilmSynchronizer.Progress) -> Unit = ::ignoreEnregistrerProgress):
        FilmSynchronizer.Result {
        val sync = FilmSynchronizer(context)
        active = sync
        return try {
            val result = sync.enregistrerDepuis(profile, movieFile, seriesFile,
                contentTruncatedBytes, catalogueComplet, detailsComplets, onProgress)
            lastCatalogMessage = result.message
            result
        } finally { active = null }
    }

    fun cancel() {
        active?.cancel()
        // cancel(true) interrupts a background job that is already running, and clearing the map
        // lets the next ensureLoaded submit again.
        futures.values.forEach { it.cancel(true) }
        futures.clear()
    }

    @Throws(IOException::class)
    fun clearLocal(context: Context, profile: ConnectionProfile) {
        // Cancels first so that no run keeps writing while the provider's data is cleared.
        cancel()
        FilmSynchronizer(context).clear(profile)
    }

    private fun runCatalogSyncGated(sync: FilmSynchronizer, profile: ConnectionProfile) {
        // Rien n'est lance sans autorisation reseau du fournisseur.
        if (!ProviderNetworkGate.authorizeRequests()) return
        // Set only after the gate passes, so a refused run never occupies active.
        active = sync
        try {
            sync.syncCatalogPhase(profile)
        } finally { if (active === sync) active = null }
    }
}
