/*
 * Serializes requests per key so that only one caller does the work while others with the same key
 * wait for it. The set of busy keys and the condition are guarded by one ReentrantLock. The caller
 * that gets A_MOI must call rendre, which removes the key and wakes every waiter. Waiters return
 * ATTENDUE without taking the key.
 */
package com.quavolix.app.maintenance

import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Verrou par demande en cours (clé dédupliquée).
 *
 * Fonctionnement en trois temps :
 *   1. `prendre(cle, abandonner)`: s'il n'y a pas encore de demande en cours, la
 *      demande prend possession du verrou et retourne [Tour.A_MOI]. L'appelant doit
 *      alors faire la demande, puis appeler `rendre(cle)`.
 *   2. Si une autre demande tient déjà ce verrou, `prendre` attend qu'elle le libère
 *      et revient [Tour.ATTENDUE] sans prendre le verrou.
 *   3. `abandonner` est appelé à chaque tentative d'attente : s'il retourne false,
 *      `prendre` retourne [Tour.ABANDONNEE]
 *      au lieu d'attendre pour rien.
 *
 * Des demandes sur des clés différentes ne s'attendent pas entre elles.
 */
class DemandesEnCours {
    private val verrou = ReentrantLock()
    private val libere = verrou.newCondition()
    /**
     * Keys whose request is running; a key is added only by prendre and removed only by rendre.
     */
    private val enCours = HashSet<String>()

    enum class Tour { A_MOI, ATTENDUE, ABANDONNEE }

    /** Indique si cette clé a déjà une demande en cours. */
    fun enCours(key: String): Boolean = verrou.withLock { key in enCours }

    /**
     * Prend la main pour cette clé, ou attend que la demande qui la tient la rende.
     * `abandonner` est consulté avant chaque attente : retourner false donne [Tour.ABANDONNEE].
     * Seul [Tour.A_MOI] oblige l'appelant à appeler [rendre].
     */
    fun prendre(key: String, abandonner: () -> Boolean, pasMs: Long = PAS_MS): Tour =
        verrou.withLock {
            // Once the caller has waited, it never takes the key, even though the key is now free.
            var attendu = false
            while (key in enCours) {
                if (!abandonner()) return@withLock Tour.ABANDONNEE
                attendu = true
                try {
                    // The timed wait wakes at least every pasMs, so abandonner is re-checked even
                    // without a signal, and the loop re-tests the key after any wakeup.
                    libere.await(pasMs, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag that await cleared, so code further up the call
                    // stack still sees the interruption.
                    Thread.currentThread().interrupt()
                    return@withLock Tour.ABANDONNEE
                }
            }
            // For example, a free key "a|b|c" is added and gives A_MOI, while a key held by
            // another caller gives ATTENDUE once rendre releases it.
            if (attendu) Tour.ATTENDUE else { enCours += key; Tour.A_MOI }
        }

    /** Libère le verrou pris par cette demande et réveille les attentes. */
    fun rendre(key: String) = verrou.withLock { enCours -= key; libere.signalAll() }

    companion object {
        /** Intervalle d'attente par défaut entre deux appels à `abandonner`. */
        const val PAS_MS = 100L

        /** Construit la clé de déduplication à partir de trois parties séparées par '|'. */
        fun cle(data: String, app: String, ip: String): String = "$data|$app|$ip"
    }
}
