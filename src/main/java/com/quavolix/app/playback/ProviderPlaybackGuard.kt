/*
 * Serialises playback openings so that at most one owner is active: each request reserves
 * playback, stops the previous active owner, and posts its start to the main looper, where it runs
 * only if no newer open or close happened in between. Every slot (generation counter, active owner
 * and stop callback, pending owner and posted task) is guarded by one lock, while stop callbacks
 * and gate calls run only after the synchronized blocks exit. The reservation is released once
 * both slots are empty, or unconditionally by forceClose.
 */
package com.quavolix.app.playback

import android.os.Handler
import android.os.Looper
import com.quavolix.app.messages.Erreurs

object ProviderPlaybackGuard {
    private val lock = Any()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Bumped by every open, close and forceClose; a posted task compares the value it captured
     * against this one to know whether it is stale.
     */
    private var generation = 0L
    private var activeOwner: Any? = null
    private var activeStop: (() -> Unit)? = null
    private var pendingOwner: Any? = null
    private var pendingStart: Runnable? = null

    fun requestOpen(
        owner: Any,
        stopCurrent: () -> Unit,
        startAfterGuide: (Long) -> Unit,
    ) {
        // With the network disallowed nothing is reserved, no slot changes and no task is posted.
        if (ProviderNetworkGate.isNetworkAllowed().not()) return
        // A failed reservation is logged and ends the request before any slot is touched.
        val session = runCatching { ProviderNetworkGate.reservePlayback() }
            .onFailure { Erreurs.noter("playback", "réserver la lecture", it) }
            .getOrNull() ?: return
        var openGeneration = 0L
        var stop: (() -> Unit)? = null
        synchronized(lock) {
            generation += 1
            openGeneration = generation
            // Cancelling the earlier posted task means that request never starts; a pending owner
            // has no stop callback, so only the active one is stopped.
            pendingStart?.let(handler::removeCallbacks)
            pendingStart = null
            stop = activeStop
            activeOwner = null
            activeStop = null
            pendingOwner = owner
        }
        // The old owner's stop runs outside the lock, and a failure there is only logged, so the
        // new open still proceeds.
        stop?.let { runCatching(it).onFailure { e -> Erreurs.noter("playback", "arrêter l'ancienne lecture", e) } }
        val startTask = Runnable {
            // Une demande plus récente ou une fermeture entre-temps annule ce démarrage.
            val opened: Boolean
            synchronized(lock) {
                // Example: request A captures generation 1, request B bumps it to 2 before A's
                // task runs; A then sees 1 ≠ 2 and does not open.
                if (openGeneration == generation && pendingOwner === owner) {
                    pendingStart = null
                    pendingOwner = null
                    activeOwner = owner
                    activeStop = stopCurrent
                    opened = true
                } else {
                    opened = false
                }
            }
            // The else belongs to this if, so a stale task or a now-disallowed network leads to
            // close(owner), which does nothing when the owner is neither pending nor active.
            if (opened && ProviderNetworkGate.isNetworkAllowed()) runCatching { startAfterGuide(session) }
                .onFailure {
                    Erreurs.noter("playback", "ouvrir la nouvelle lecture", it)
                    // The new owner's stop callback is run to undo a start that failed partway.
                    runCatching(stopCurrent)
                        .onFailure { e -> Erreurs.noter("playback", "arrêter la nouvelle lecture ratée", e) }
                    val releaseSession: Boolean
                    synchronized(lock) {
                        if (activeOwner === owner) {
                            activeOwner = null
                            activeStop = null
                            // The reservation stays held if a newer request is already pending, so
                            // that request keeps it.
                            releaseSession = pendingOwner == null
                        } else {
                            releaseSession = false
                        }
                    }
                    if (releaseSession) ProviderNetworkGate.releasePlaybackReservation()
                }
            else close(owner)
        }
        var scheduled = false
        synchronized(lock) {
            // Checked again because another open or close may have run since the first lock; a
            // stale task is never posted.
            if (openGeneration == generation && pendingOwner === owner) {
                pendingStart = startTask
                scheduled = true
            }
        }
        if (scheduled) handler.post(startTask)
    }

    fun close(owner: Any) {
        val stop: (() -> Unit)?
        val releaseSession: Boolean
        synchronized(lock) {
            val wasPending = pendingOwner === owner
            val wasActive = activeOwner === owner
            // An unknown owner returns here without bumping the generation.
            if (!wasPending && !wasActive) return
            generation += 1
            if (wasPending) {
                pendingStart?.let(handler::removeCallbacks)
                pendingStart = null
                pendingOwner = null
            }
            stop = if (wasActive) {
                activeOwner = null
                activeStop.also { activeStop = null }
            } else null
            // Example: when closing the active owner while another request is pending, the pending
            // slot is still set, so the reservation is kept.
            releaseSession = pendingOwner == null && activeOwner == null
        }
        stop?.let { runCatching(it).onFailure { e -> Erreurs.noter("playback", "arrêter la lecture", e) } }
        if (releaseSession) ProviderNetworkGate.releasePlaybackReservation()
    }

    fun forceClose() {
        val stop: (() -> Unit)?
        synchronized(lock) {
            generation += 1
            pendingStart?.let(handler::removeCallbacks)
            pendingStart = null
            pendingOwner = null
            stop = activeStop
            activeOwner = null
            activeStop = null
        }
        stop?.let { runCatching(it).onFailure { e -> Erreurs.noter("playback", "arrêter la lecture", e) } }
        // Released whether or not any owner was pending or active.
        ProviderNetworkGate.releasePlaybackReservation()
    }
}
