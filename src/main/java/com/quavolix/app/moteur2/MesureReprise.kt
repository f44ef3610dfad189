/*
 * Times one recovery episode in milliseconds. octets records when data last arrived. coupure opens
 * an episode and saves the silence before it. ouverte and ecarte record the first reopening and
 * the discarded ticks, and do nothing when no episode is open. neuf closes the episode and returns
 * the figures.
 */
package com.quavolix.app.moteur2

/**
 * Mesure un épisode de reprise : pour chaque coupure, le silence qui l'a
 * précédée, la durée jusqu'au renvoi, l'écart écarté et le temps passé sans
 * nouvelles données.
 */
class MesureReprise {
    private var coupureMs: Long = 0
    private var silenceAvantMs: Long = 0
    private var dernierOctetMs: Long = 0
    private var ouvertureMs: Long = 0
    private var ecarteTicks: Long = 0

    /**
     * A cut at instant 0 would not count as an open episode, because this check is what marks one
     * as open.
     */
    val enCours: Boolean get() = coupureMs > 0

    fun octets(instant: Long) {
        dernierOctetMs = instant
    }

    /** Début d'une coupure. */
    fun coupure(instant: Long) {
        // If no data has ever arrived, the silence is zero, and a negative gap is clamped to zero.
        silenceAvantMs = if (dernierOctetMs > 0) (instant - dernierOctetMs).coerceAtLeast(0) else 0
        coupureMs = instant
        ouvertureMs = 0
        ecarteTicks = 0
    }

    /** Première ouverture après la coupure. */
    fun ouverte(instant: Long) {
        if (enCours && ouvertureMs == 0L) ouvertureMs = instant
    }

    /** Cumule les ticks écartés pendant la reprise. */
    fun ecarte(ticks: Long) {
        if (enCours) ecarteTicks += ticks
    }

    data class Fin(
        val coupureMs: Long,
        val silenceAvantMs: Long,
        val ecarteMs: Long,
        val dureeRenvoiMs: Long,
        val sansNeufMs: Long,
    )

    /** Nouvelles données reçues : la mesure est figée et remise à zéro. */
    fun neuf(instant: Long): Fin? {
        if (!enCours) return null
        /**
         * Without a reopening, the time to resend is counted from the cut itself.
         */
        val debutRenvoi = if (ouvertureMs > 0) ouvertureMs else coupureMs
        val fin = Fin(
            coupureMs = coupureMs,
            silenceAvantMs = silenceAvantMs,
            // ticks à 90 kHz convertis en millisecondes
            ecarteMs = ecarteTicks / 90,
            dureeRenvoiMs = (instant - debutRenvoi).coerceAtLeast(0),
            sansNeufMs = (instant - coupureMs).coerceAtLeast(0),
        )
        /**
         * Example: a cut at 1000, a reopening at 1400 and new data at 1900 give a resend time of
         * 500 and 900 with no new data. Only the episode flag is cleared here, and the next
         * coupure overwrites the other fields.
         */
        coupureMs = 0
        return fin
    }
}
