/*
 * Snaps a measured frame rate to the nearest value in VALEURS and rejects the match when the
 * relative gap reaches ECART_MAX. Retenue pairs the chosen value, which may be null, with the
 * Source it came from.
 */
package com.quavolix.app.lecturecommune.cadence

import kotlin.math.abs

/**
 * Rapproche une cadence mesurée de la fréquence standard la plus proche.
 */
object CadenceStandard {

    /** Écart relatif maximal accepté entre la mesure et la fréquence standard. */
    const val ECART_MAX = 0.02f

    // Fréquences standard broadcast : 23.976, 24, 25, 29.97, 30, 50, 59.94, 60.
    val VALEURS = floatArrayOf(23.976f, 24f, 25f, 29.97f, 30f, 50f, 59.94f, 60f)

    /**
     * Ramène une valeur mesurée à la fréquence standard broadcast la plus proche.
     *
     * @param mesure Cadence mesurée en fps.
     * @return Fréquence standard la plus proche si l'écart est inférieur à 2%, sinon null.
     */
    fun standard(mesure: Float): Float? {
        // Zero, negative and NaN measurements are rejected before any comparison.
        if (mesure <= 0f || mesure.isNaN()) return null
        // For example, 25.3 snaps to 25 with a gap of 0.3/25 = 0.012, so 25 is kept. 27 is nearest
        // to 25, but its gap of 2/25 = 0.08 gives null. On a tie, minByOrNull keeps the earlier
        // value.
        val candidate = VALEURS.minByOrNull { abs(it - mesure) }
        // Écart relatif : au-delà de 2% l'estimation est trop imprécise pour être fiable.
        return candidate?.takeIf { abs(it - mesure) / it < ECART_MAX }
    }

    /** Provenance de la cadence retenue. */
    enum class Source {
        ANNONCEE,
        MESUREE,
        INCONNUE
    }

    data class Retenue(val valeur: Float?, val source: Source)
}
