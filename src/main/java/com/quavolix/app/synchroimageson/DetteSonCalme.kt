/*
 * Chooses, from the sound level and the buffered audio, between removing a slice of quiet sound,
 * stretching it, or doing nothing. Constants are microseconds except the decibel gap, and calls
 * keep no state.
 */
package com.quavolix.app.synchroimageson

internal object DetteSonCalme {
    const val FONDU_US = 5_000L
    const val MARGE_US = 3_000L
    /** Écart sous la référence à partir duquel le son est jugé calme. */
    const val ECART_CALME_DB = 12.0
    const val SEUIL_RETRAIT_US = 10_000L
    const val RETRAIT_MAXI_US = 20_000L
    const val BANDE_24HZ_US = 41_667L

    sealed class Decision {
        object Rien : Decision()
        /** Retirer [us] microsecondes de son. */
        data class Retirer(val us: Long) : Decision()
        /** Étirer le son. */
        object Etirer : Decision()
    }

    fun calme(dbfs: Double, referenceDbfs: Double): Boolean = dbfs <= referenceDbfs - ECART_CALME_DB

    /** Les retraits ne sont possibles que calé et avec assez de tampon. */
    fun retraitsPossibles(tampon: Long, estCale: Boolean): Boolean =
        estCale && tampon >= 21_000L

    /**
     * Retire du son calme quand le tampon le permet (entre [SEUIL_RETRAIT_US] et [RETRAIT_MAXI_US], en
     * gardant [MARGE_US]); sinon étire si le tampon approche de [bandeUs].
     */
    fun decider(tamponUs: Long, dbfs: Double, referenceDbfs: Double, bandeUs: Long = BANDE_24HZ_US): Decision {
        val creneau = bandeUs / 2
        if (calme(dbfs, referenceDbfs) && tamponUs >= FONDU_US + creneau) {
            // Example with the default band, creneau 20833: tampon 30000 gives 9167, raised to
            // 10000; tampon 45000 gives 24167, capped to 20000.
            val retrait = (tamponUs - creneau).coerceIn(SEUIL_RETRAIT_US, RETRAIT_MAXI_US).coerceAtMost(tamponUs - MARGE_US)
            // With a narrow band, the MARGE_US cap can fall below SEUIL_RETRAIT_US, and then no
            // removal is made.
            if (retrait >= SEUIL_RETRAIT_US) return Decision.Retirer(retrait)
        }
        // With the default band, stretching starts at 38667.
        return if (tamponUs >= bandeUs - MARGE_US) Decision.Etirer else Decision.Rien
    }
}
