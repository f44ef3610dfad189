/*
 * Reports a playback whose picture has stopped moving. The caller passes the frame counter and the
 * buffer reserve to controler on each check. controler starts the clock when the counter changes
 * and returns a single Constat once the counter has stayed the same for long enough with enough
 * reserve. nouvelleOuverture clears all state, and texte turns a Constat into a message.
 */
package com.quavolix.app.moteur2

/**
 * Détection de l'image figée : le compteur d'images du lecteur n'avance plus
 * pendant au moins [FIGEE_MS] alors que la réserve atteint au moins
 * [RESERVE_MINI_MS]. Une avancée du compteur réinitialise la mesure.
 */
class RegleImageFigee {

    private var compteurVu: Long = -1L
    private var figeeDepuis: Long = -1L
    private var signalee = false

    data class Constat(val sansImageMs: Long, val reserveMs: Long)

    /**
     * Retourne un [Constat] à l'instant où l'absence d'image d'au moins
     * [FIGEE_MS] est établie, une seule fois tant que le compteur reste figé.
     */
    fun controler(instant: Long, compteurImages: Long?, flux: Boolean, reserveMs: Long): Constat? {
        // Sans compteur exploitable, rien n'est mesuré et la mesure est remise à zéro.
        if (compteurImages == null || compteurImages <= 0L || !flux) {
            // Setting figeeDepuis to -1 makes the next valid counter start a fresh measurement.
            compteurVu = compteurImages ?: -1L
            figeeDepuis = -1L
            return null
        }
        // Le compteur d'images a avancé : l'image bouge.
        if (compteurImages != compteurVu || figeeDepuis < 0L) {
            compteurVu = compteurImages
            figeeDepuis = instant
            signalee = false
            return null
        }
        // Réserve trop faible : la mesure repart de cet instant.
        if (reserveMs < RESERVE_MINI_MS) {
            // Restarting the clock here means the five seconds must pass in one unbroken stretch
            // with a reserve of at least 2000 ms.
            figeeDepuis = instant
            return null
        }
        val sansImageMs = instant - figeeDepuis
        /**
         * Example: the counter stays at 120 from 10000 with a 3000 ms reserve, so the call at
         * 15000 returns Constat(5000, 3000). Later calls return null until the counter moves or
         * nouvelleOuverture is called.
         */
        if (signalee || sansImageMs < FIGEE_MS) return null
        signalee = true
        return Constat(sansImageMs, reserveMs)
    }

    /** Nouvelle ouverture : les mesures reprennent à zéro. */
    fun nouvelleOuverture() {
        compteurVu = -1L
        figeeDepuis = -1L
        signalee = false
    }

    companion object {
        /** Durée sans nouvelle image avant de signaler. */
        const val FIGEE_MS = 5_000L

        /** Réserve minimale en dessous de laquelle l'absence d'image n'est pas comptée. */
        const val RESERVE_MINI_MS = 2_000L

        /** Libellé du constat ; [relance] indique si la chaîne a été rouverte au direct. */
        fun texte(constat: Constat, relance: Boolean, image: String?, lecture: String): String {
            // Rounds to the nearest second: 5499 ms gives 5 and 5500 gives 6.
            val silence = ((constat.sansImageMs + 500) / 1000)
            val reserve = ((constat.reserveMs + 500) / 1000)
            val detailImage = image ?: "?"
            val suite = if (relance) "chaîne rouverte au direct" else "rien n'est coupé (diagnostic seulement)"
            return "Direct : aucune image depuis $silence s alors que la réserve est de $reserve s · image $detailImage · $lecture · $suite"
        }
    }
}
