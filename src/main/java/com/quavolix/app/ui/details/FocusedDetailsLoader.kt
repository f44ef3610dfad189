/*
 * Loads the details of the focused item after a debounce delay on a pool of daemon worker threads.
 * onFocus records the focus and schedules a delayed runnable on the handler. When it fires,
 * enqueue asks FileFiches whether to run now or later. Deferred requests wait in relances, one per
 * key, and only the focused key's request is kept. When a load ends, onRequestFinished reports it
 * and may start the deferred request. lock guards states and relances, while currentFocusKey and
 * released are volatile because worker threads read them.
 */
package com.quavolix.app.ui.details

import android.os.Handler
import android.os.Looper
import com.quavolix.app.messages.Erreurs
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Charge la fiche détaillée de l'élément qui a le focus, après un court
 * délai, sur un fil dédié.
 *
 * La file proprement dite vit dans FileFiches ; cette classe ne gère que la
 * minuterie, le fil de travail et la libération des ressources.
 */
class FocusedDetailsLoader(
    private val debounceMs: Long = DEFAULT_DEBOUNCE_MS,
    private val handler: Handler = Handler(Looper.getMainLooper())
) {
    /**
     * Pairs the focus key with the work to run, so a deferred request can later run again without
     * the caller.
     */
    data class Request(val key: String, val work: () -> Unit)

    /**
     * A cached pool adds threads when needed. Daemon threads do not keep the process alive.
     */
    private val networkWorker = Executors.newCachedThreadPool { r ->
        Thread(r, "fiche-details").apply { isDaemon = true }
    }
    private val states = FileFiches()
    /**
     * Not guarded by lock, so the calls that touch it are expected to come from the handler's
     * thread.
     */
    private var pendingRequest: Runnable? = null
    private val relances = HashMap<String, Request>()
    private val lock = Object()
    @Volatile private var currentFocusKey: String? = null
    @Volatile private var released = false

    /**
     * Enregistre le nouveau focus et, sauf si skipRequest, programme le
     * chargement de sa fiche après debounceMs : balayer une rangée ne lance
     * donc pas une requête par carte.
     */
    fun onFocus(focusKey: String, skipRequest: Boolean, work: () -> Unit) {
        if (released) return
        currentFocusKey = focusKey
        cancelPendingRequest()
        synchronized(lock) {
            states.focus(focusKey)
            // Seule la relance de la fiche qui a le focus est gardée.
            val iterator = relances.keys.iterator()
            // Drops deferred requests for any other key, so at most the focused key keeps one.
            while (iterator.hasNext()) {
                if (iterator.next() != focusKey) iterator.remove()
            }
        }
        if (skipRequest) return
        val request = Request(focusKey, work)
        // The runnable checks focus again when it fires. If focus moves A→B within 420 ms, A's
        // runnable is removed, and even if it ran the key test would discard it.
        pendingRequest = Runnable {
            if (!released && currentFocusKey == focusKey) enqueue(request)
        }.also { handler.postDelayed(it, debounceMs) }
    }

    /**
     * Annule la demande programmée et les relances en attente. Les
     * chargements déjà lancés continuent.
     */
    fun clearPending() {
        cancelPendingRequest()
        synchronized(lock) {
            states.oublierRelances()
            relances.clear()
        }
    }

    private fun cancelPendingRequest() {
        pendingRequest?.let { handler.removeCallbacks(it) }
        pendingRequest = null
    }

    private fun enqueue(request: Request) {
        synchronized(lock) {
            if (released || currentFocusKey != request.key) return
            // A later deferral for the same key overwrites the earlier one, so the most recent
            // work wins.
            if (states.demander(request.key) == FileFiches.Decision.RELANCER_APRES) {
                relances[request.key] = request
                return
            }
        }
        // Submitted outside the lock so that thread creation does not run while holding it.
        executeReserved(request)
    }

    private fun executeReserved(request: Request) {
        try {
            networkWorker.execute {
                try {
                    runCatching { request.work() }.onFailure {
                        Erreurs.noter("details", "charger une fiche film ou série", it)
                    }
                } finally {
                    onRequestFinished(request.key)
                }
            }
        } catch (_: RejectedExecutionException) {
            synchronized(lock) { states.terminee(request.key, false) }
        }
    }

    /**
     * The deferred request is removed in every case. It runs again only if FileFiches reports the
     * key finished and a new demand returns LANCER.
     */
    private fun onRequestFinished(key: String) {
        val next = synchronized(lock) {
            val encoreAffiche = !released && key == currentFocusKey
            val termine = states.terminee(key, encoreAffiche)
            val request = relances.remove(key) ?: return@synchronized null
            if (!termine) return@synchronized null
            if (states.demander(key) == FileFiches.Decision.LANCER) request else null
        } ?: return
        executeReserved(next)
    }

    /**
     * Libère le chargeur : annule la minuterie et les relances en attente,
     * puis arrête le fil de travail.
     */
    fun release() {
        if (released) return
        released = true
        currentFocusKey = null
        cancelPendingRequest()
        synchronized(lock) {
            states.oublierRelances()
            relances.clear()
        }
        // Interrupts running loads. Later submissions are rejected and go through the
        // RejectedExecutionException branch.
        networkWorker.shutdownNow()
    }

    companion object {
        /**
         * Debounce delay, in milliseconds, used when the constructor gets no other value.
         */
        const val DEFAULT_DEBOUNCE_MS = 420L
    }
}
