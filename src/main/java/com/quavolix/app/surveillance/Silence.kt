/*
 * Pure predicate with no state that reports a stalled byte stream: every condition must hold at
 * once, and Secours.reglesAvant, a zero threshold or a zero precedente each block it.
 */
package com.quavolix.app.surveillance

/**
 * Constate un silence du flux: hors règles de secours, pendant une avance, quand la réserve est
 * tombée sous [Profil.reserveBasseMs] et que [actuelle] dépasse le plus grand de [precedente] et
 * [tamponMs] d'au moins [Profil.silenceOctetsMs]. Désactivé si [Profil.silenceOctetsMs] vaut 0.
 */
internal object Silence {
    /**
     * Example: precedente 900, tamponMs 1200 and silenceOctetsMs 500 give true for actuelle 1700
     * and false for 1699.
     */
    fun constate(
        profil: Profil,
        actuelle: Long,
        precedente: Long,
        tamponMs: Long,
        reserveMs: Long,
        avanceEnCours: Boolean,
        trancheAvancee: Boolean = true,
    ): Boolean = !Secours.reglesAvant &&
        avanceEnCours && trancheAvancee &&
        profil.silenceOctetsMs > 0 && precedente > 0 &&
        reserveMs <= profil.reserveBasseMs &&
        actuelle - maxOf(precedente, tamponMs) >= profil.silenceOctetsMs
}
