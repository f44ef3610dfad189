/*
 * Measures the real frame cadence from the gaps between successive timestamps passed to image.
 * Each positive gap updates a count, a sum, a min, a max and a histogram with one-millisecond
 * bins, and releve derives the mean and the abnormal gaps from these. Zero and negative gaps are
 * counted apart. saut breaks the chain without erasing the statistics, while raz clears
 * everything. Every method that touches the shared state is synchronized, and lignes formats a
 * Releve as two lines of text.
 */
package com.quavolix.app.vod.player

import java.util.Arrays
import java.util.Locale

/**
 * Mesure la cadence à laquelle les images du flux arrivent vraiment, à partir
 * de leurs horodatages, et décrit sa régularité.
 */
class RegulariteHorodatages {

    /**
     * AUCUN means there is no previous timestamp, so the first image after construction, saut or
     * raz only stores its time.
     */
    private var precedentUs: Long = AUCUN

    private var nombre = 0L
    private var sommeUs = 0L
    /**
     * Starts at MAX_VALUE so that the first positive gap becomes the min.
     */
    private var minUs = Long.MAX_VALUE
    private var maxUs = 0L
    /**
     * Index is the gap in whole milliseconds; the last bin collects every gap of 1000 ms or more.
     */
    private val parMs = LongArray(MAX_MS + 1)
    private var doublons = 0L
    private var reculs = 0L

    /** Une image a été décodée : on aura l'intervalle à la suivante. */
    @Synchronized
    fun image(actuelUs: Long) {
        val prec = precedentUs
        precedentUs = actuelUs
        if (prec == AUCUN) return
        val dt = actuelUs - prec
        when {
            // Zero and negative gaps stay out of the sum, min, max and histogram, so the mean only
            // counts forward steps.
            dt == 0L -> doublons++
            dt < 0L -> reculs++
            else -> {
                nombre++
                sommeUs += dt
                if (dt < minUs) minUs = dt
                if (dt > maxUs) maxUs = dt
                // dt of 41708 µs goes to bin 41, and dt of 2500000 µs (2500) is clamped to bin
                // 1000.
                parMs[(dt / 1000L).toInt().coerceIn(0, MAX_MS)]++
            }
        }
    }

    /** Un saut assumé dans le flux : l'écart qui suit ne mesure rien. */
    @Synchronized
    fun saut() {
        precedentUs = AUCUN
    }

    @Synchronized
    fun raz() {
        precedentUs = AUCUN
        nombre = 0L
        sommeUs = 0L
        minUs = Long.MAX_VALUE
        maxUs = 0L
        doublons = 0L
        reculs = 0L
        Arrays.fill(parMs, 0, parMs.size, 0L)
    }

    /** Nombre d'intervalles négatifs depuis la dernière remise à zéro. */
    @Synchronized
    fun reculs(): Long = reculs

    @Synchronized
    fun releve(): Releve {
        // With no positive gap, minUs would still be MAX_VALUE, so zeros are returned while
        // doublons and reculs are still reported.
        if (nombre == 0L) return Releve(0, 0, 0, 0, 0, doublons, reculs)
        val moyenne = sommeUs / nombre
        // Un intervalle est anormal si le centre de sa tranche d'une milliseconde
        // sort de [moitié ; 1,5 fois] la moyenne.
        val haut = moyenne * 1.5
        val bas = moyenne / 2.0
        var anormaux = 0L
        for (ms in parMs.indices) {
            if (parMs[ms] == 0L) continue
            // With a mean of 40000 µs, bas is 20000 and haut is 60000: bin 41 (centre 41500) is
            // normal and bin 70 (centre 70500) is abnormal.
            val centre = ms * 1000.0 + 500.0
            if (centre < bas || centre > haut) anormaux += parMs[ms]
        }
        return Releve(nombre, minUs, moyenne, maxUs, anormaux, doublons, reculs)
    }

    /**
     * @param intervalles nombre d'intervalles positifs mesurés
     * @param anormaux intervalles hors [0,5x ; 1,5x] la moyenne
     * @param doublons intervalles nuls
     * @param reculs intervalles négatifs
     * @property cadence images/s tirées de la moyenne, 0 si elle est nulle
     */
    data class Releve(
        val intervalles: Long,
        val minUs: Long,
        val moyenneUs: Long,
        val maxUs: Long,
        val anormaux: Long,
        val doublons: Long,
        val reculs: Long,
    ) {
        /**
         * A mean of 41708 µs gives about 23.976 frames/s.
         */
        val cadence: Double get() = if (moyenneUs > 0) 1e6 / moyenneUs else 0.0
    }

    companion object {
        private const val AUCUN = Long.MIN_VALUE
        const val MAX_MS = 1000

        /**
         * Locale.FRANCE writes a decimal comma, so 41708 µs gives "41,7 ms".
         */
        private fun ms(us: Long): String = "%.1f ms".format(Locale.FRANCE, us / 1000.0)

        /** Cadence annoncée face à cadence mesurée, puis la régularité des horodatages. */
        fun lignes(fpsAnnonce: Float, r: Releve): String {
            // A zero or negative announced rate is shown as "non annoncée".
            val anonce = if (fpsAnnonce > 0f) "%.3f i/s".format(Locale.FRANCE, fpsAnnonce)
                else "non annoncée"
            val mesure = if (r.cadence > 0) "%.3f i/s".format(Locale.FRANCE, r.cadence)
                else "inconnue"
            return "Cadence : annoncée $anonce · mesurée $mesure\n" +
                "Horodatages : intervalle min ${ms(r.minUs)}, moyen ${ms(r.moyenneUs)}, " +
                "max ${ms(r.maxUs)} · anormaux ${r.anormaux} sur ${r.intervalles} · " +
                "en double ${r.doublons} · qui reculent ${r.reculs}"
        }
    }
}
