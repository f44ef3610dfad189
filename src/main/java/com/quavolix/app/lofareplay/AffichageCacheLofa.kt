/*
 * Turns the player's buffered position and the disk seconds parsed from a status text into the
 * EtatCache shown by the Replay cache meter, with a zero minimum and a fixed 180 s target;
 * negatives count as 0, so 5 000 ms buffered plus 12 s on disk gives 17 000 ms.
 */
package com.quavolix.app.lofareplay

import com.quavolix.app.moteur.EtatCache

/**
 * L'affichage du cache Replay : le mètre qui le montre se remplir.
 */
object AffichageCacheLofa {

    /** Cible affichée du cache. */
    const val CIBLE_MS = 180_000L

    /**
     * Matches the first "disque <n> s"; for example "disque 42 s" gives 42, while a null text or a
     * number too large for Long gives null.
     */
    private val DISQUE = """disque\s+(\d+)\s*s\b""".toRegex()

    /** Les secondes de disque lues dans un texte de bornage (« disque <n> s »), ou null. */
    fun disqueSecondes(bornage: String?): Long? {
        return DISQUE.find(bornage ?: return null)?.groupValues?.get(1)?.toLongOrNull()
    }

    /** Ce que voit le mètre : le tampon du lecteur plus les secondes sur disque, visé à [CIBLE_MS]. */
    fun etat(
        bufferedPositionMs: Long,
        disqueS: Long?,
        vitessePct: Float = 1f,
        enDerapage: Boolean = false,
    ): EtatCache = EtatCache(
        cacheMs = bufferedPositionMs.coerceAtLeast(0L) +
            (disqueS ?: 0L).coerceAtLeast(0L) * 1_000L,
        departMs = 0L,
        cibleMs = CIBLE_MS,
        vitesse = vitessePct,
        sonDirect = enDerapage,
    )
}
