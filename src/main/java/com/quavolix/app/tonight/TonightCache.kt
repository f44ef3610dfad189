/*
 * Holds one computed result in memory, keyed by profile identity and current language; put
 * overwrites it, fresh returns it while it is young and matching, and clear drops it.
 */
package com.quavolix.app.tonight

import com.quavolix.app.connection.ClesApprises
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr

/** Copie en mémoire du dernier résultat calculé, par compte et par langue. */
object TonightCache {

    data class Entry(val key: String, val at: Long, val result: TonightEngine.Result)

    /**
     * Volatile so a write on one thread reaches readers on others; a put for another key simply
     * replaces it.
     */
    @Volatile private var entry: Entry? = null

    /** Durée pendant laquelle on considère le résultat encore valable (20 min). */
    private const val FRESH_MS = 20 * 60 * 1000L

    internal fun key(profile: ConnectionProfile): String =
        listOf(ClesApprises.identite(profile), Tr.language).joinToString("|")

    fun fresh(profile: ConnectionProfile, now: Long = System.currentTimeMillis()): TonightEngine.Result? {
        val current = entry ?: return null
        // Negative ages, from a clock set back, count as stale.
        return current.takeIf { it.key == key(profile) && now - it.at in 0 until FRESH_MS }?.result
    }

    fun put(profile: ConnectionProfile, result: TonightEngine.Result, now: Long = System.currentTimeMillis()) {
        entry = Entry(key(profile), now, result)
    }

    fun clear() {
        entry = null
    }
}
