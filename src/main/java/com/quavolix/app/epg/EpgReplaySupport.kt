/*
 * Links the guide page to the replay layer by loading the provider's replay channels once on a
 * single worker thread and then answering, from that in-memory map, whether a programme can be
 * replayed and which target to play. start must run before available, target or hasAnyReplay can
 * give positive answers. Until it finishes, the map is empty and every programme reads as not
 * replayable. The companion holds one process-wide cache entry shared by all instances, keyed by
 * provider and bounded by CACHE_TTL_MS. release stops any load and makes late results be dropped.
 */
package com.quavolix.app.epg

import android.app.Activity
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Pont entre la page guide et la couche replay :
 *  - charge la liste des chaînes replay du fournisseur sur un worker dédié,
 *    avec la durée d'archive de chaque chaîne ;
 *  - décide si une émission est revoyable et fournit la [ReplayRepository.ReplayTarget]
 *    prête à jouer.
 *
 * Les chaînes chargées sont gardées en cache mémoire, par fournisseur, pendant
 * [CACHE_TTL_MS].
 */
class EpgReplaySupport(
    private val activity: Activity,
    private val repository: ReplayRepository?,
    private val providerKey: String,
) {
    /**
     * Keyed by the catalogue item's externalId; written only on the main thread, either from the
     * cache or from a finished load.
     */
    private var channels: Map<String, ReplayRepository.ReplayChannel> = emptyMap()
    /**
     * A single thread, so loads from repeated start calls run one after another, never in
     * parallel.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Read in the main-thread callback, so a load that finishes after release never touches
     * channels or calls onLoaded.
     */
    @Volatile private var released = false

    /** Vrai si au moins une chaîne a du replay. */
    val hasAnyReplay: Boolean
        get() = channels.isNotEmpty()

    /**
     * Décide si [program] sur [channelKey] est revoyable, d'après les chaînes déjà
     * chargées. La décision vit dans [RegleArchive] ; l'horloge est injectable.
     */
    fun available(
        channelKey: String,
        program: EpgGuideProgram,
        now: Long = System.currentTimeMillis(),
    ): Boolean = isReplayable(channels[channelKey]?.archiveDays, program, now)

    /** La [ReplayRepository.ReplayTarget] de rejeu du programme, si revoyable. */
    fun target(channelKey: String, program: EpgGuideProgram): ReplayRepository.ReplayTarget? {
        // A channel missing from the map gives null straight away, before the archive rule is
        // checked.
        val channel = channels[channelKey] ?: return null
        if (!available(channelKey, program)) return null
        return ReplayRepository.ReplayTarget(
            channel,
            ReplayRepository.ReplayProgram(program.title, program.description, program.startMillis, program.stopMillis, null, null),
        )
    }

    /**
     * Sert les chaînes du cache si elles sont encore fraîches ; sinon, tant que le
     * réseau n'est pas réservé à la lecture, les charge sur le worker puis appelle
     * [onLoaded] sur le fil principal.
     */
    fun start(onLoaded: () -> Unit) {
        // Without a repository, start does nothing and onLoaded is never called.
        val repository = repository ?: return
        val cached = cached(providerKey)
        // On a cache hit, onLoaded runs synchronously on the calling thread rather than being
        // posted.
        if (cached != null) {
            channels = cached
            onLoaded()
            return
        }
        // While playback holds the network, no load is queued and onLoaded is not called; a later
        // start has to try again.
        if (ProviderNetworkGate.isPlaybackReserved()) return
        worker.submit(Runnable { startLoading(this, repository, onLoaded) })
    }

    /** Annule tout chargement replay en cours. */
    fun cancelPending() {
        repository?.cancel()
    }

    /** Annule les chargements et ferme le worker. */
    fun release() {
        if (released) return
        released = true
        repository?.cancel()
        // Interrupts a load that is still running on the worker; no later submit is expected after
        // this.
        worker.shutdownNow()
    }

    /**
     * Holds a single cache slot, so storing another provider's channels evicts the previous
     * provider's entry.
     */
    companion object {
        /** Charge les chaînes avec replay sur le worker, puis les pose sur le fil principal. */
        @JvmStatic
        fun startLoading(support: EpgReplaySupport, repository: ReplayRepository, onLoaded: () -> Unit) {
            // A failed load is logged here and then ignored, so channels keeps its previous value.
            val loaded = runCatching { repository.loadChannels() }.apply {
                exceptionOrNull()?.let { Erreurs.noter("epg", "charger les chaînes avec replay", it) }
            }
            support.activity.runOnUiThread { applyLoadedChannels(support, loaded, onLoaded) }
        }

        @JvmStatic
        fun applyLoadedChannels(support: EpgReplaySupport, loaded: Any?, onLoaded: () -> Unit) {
            @Suppress("UNCHECKED_CAST")
            val resultat = loaded as Result<List<ReplayRepository.ReplayChannel>>
            if (support.released || resultat.isFailure) return

            val map = resultat.getOrThrow()
                .associateBy { it.item.externalId }

            // An empty result is not cached, so the next start loads again, but it still
            // clears channels and calls onLoaded.
            if (map.isNotEmpty()) {
                store(support.providerKey, map)
            }

            support.channels = map
            onLoaded()
        }

        /** Durée de vie du cache des chaînes replay (6 h). */
        const val CACHE_TTL_MS = 6L * 3_600_000L

        private val lock = Any()
        private var cacheKey: String? = null
        private var cacheValue: Map<String, ReplayRepository.ReplayChannel> = emptyMap()
        private var cacheAt = 0L

        /** Chaînes replay en cache pour [providerKey] si encore fraîches, sinon `null`. */
        internal fun cached(providerKey: String, now: Long = System.currentTimeMillis()): Map<String, ReplayRepository.ReplayChannel>? {
            synchronized(lock) {
                if (cacheKey != providerKey) return null
                val age = now - cacheAt
                // A negative age, when the clock has gone backwards, counts as stale. With cacheAt
                // = T, the entry is fresh up to T + 21 599 999 ms and stale from T + 21 600 000.
                return if (age < 0L || age >= CACHE_TTL_MS) null else cacheValue
            }
        }

        /** Remplace le cache des chaînes replay par celles de [providerKey]. */
        internal fun store(
            providerKey: String,
            items: Map<String, ReplayRepository.ReplayChannel>,
            now: Long = System.currentTimeMillis(),
        ) {
            synchronized(lock) {
                cacheKey = providerKey
                cacheValue = items
                cacheAt = now
            }
        }

        /** Décision pure de revoyabilité, déléguée à [RegleArchive]. */
        fun isReplayable(archiveDays: Int?, program: EpgGuideProgram, now: Long): Boolean =
            RegleArchive.revoyable(program.startMillis, program.stopMillis, archiveDays, now)
    }
}
