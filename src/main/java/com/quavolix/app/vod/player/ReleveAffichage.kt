package com.quavolix.app.vod.player

import java.util.Locale

/**
 * Relevé de l'affichage : combien de battements d'écran séparent deux
 * images affichées, et si le temps à l'écran suit le temps prévu du
 * film (intervalles PTS).
 */
class ReleveAffichage {
    /**
     * Display rate counts intervals rather than images: 25 images over 1,000,000 µs of film give
     * 24 × 1e6 / 1e6 = 24.0 i/s, and a duration of zero or less gives 0.0.
     */
    data class Releve(
        val images: Long,
        val dureeFilmUs: Long,
        val periodeEcranNs: Long,
        val battements: List<Long>,
        val ecartsPlus8ms: Long,
        val ecartsPlus16ms: Long,
        val ecartMaxUs: Long,
        val sauts: Long,
    ) {
        // Intervalles d'image gardés, ceux qui forment dureeFilmUs ; renseigné par releve().
        var intervalles: Long = (images - 1).coerceAtLeast(0)
            internal set
        // Cadence affichée : intervalles d'image / durée de film.
        val cadenceAffichee: Double
            get() = if (dureeFilmUs <= 0) 0.0 else intervalles * 1_000_000.0 / dureeFilmUs
    }

    /**
     * Together with the next field, this holds the previous image's PTS and display time;
     * MIN_VALUE means no previous image, so the next call records without measuring.
     */
    private var precedentPtsUs = Long.MIN_VALUE
    private var precedentAffichageNs = Long.MIN_VALUE
    private var images = 0L
    /**
     * Sum of the PTS intervals that were kept, which is the denominator of the displayed rate.
     */
    private var dureeFilmUs = 0L
    // Nombre d'intervalles ajoutés à dureeFilmUs.
    private var intervallesGardes = 0L
    // Intervalles hors du calcul : PTS qui recule ou bondit de plus de
    // SAUT_US, ou heure d'affichage qui recule.
    private var sauts = 0L
    // Écarts entre images consécutives, en ms entiers, de 0 à MAX_MS ;
    // ceux au-delà vont dans la dernière case.
    companion object {
        // Marque « pas d'image précédente ».
        private const val AUCUN = Long.MIN_VALUE
        const val MAX_MS = 250
        const val SAUT_US = 1_000_000L  // au-delà, l'intervalle compte comme saut

        /**
         * Formats three lines; battements is always built with six entries, so indices 0 to 5
         * always exist.
         */
        fun lignes(r: Releve): String = buildString {
            append("Affichage : ").append(r.images).append(" images pour ")
            append("%.1f s".format(Locale.FRANCE, r.dureeFilmUs / 1_000_000.0))
            append(" de film (").append("%.3f i/s".format(Locale.FRANCE, r.cadenceAffichee)).append(")")
            if (r.sauts > 0) append(" · sauts ").append(r.sauts)
            append('\n')
            if (r.periodeEcranNs > 0) {
                val battements = r.battements
                append("Entre deux images, battements de l'écran (")
                append("%.1f ms".format(Locale.FRANCE, r.periodeEcranNs / 1_000_000.0))
                append(") : 0 → ").append(battements[0])
                append(" · 1 → ").append(battements[1])
                append(" · 2 → ").append(battements[2])
                append(" · 3 → ").append(battements[3])
                append(" · 4 → ").append(battements[4])
                append(" · 5 et plus → ").append(battements[5])
                append('\n')
            } else {
                append("Entre deux images : fréquence de l'écran inconnue\n")
            }
            append("Temps à l'écran / temps prévu : écart > 8 ms ").append(r.ecartsPlus8ms)
            append(" · > 16 ms ").append(r.ecartsPlus16ms)
            append(" · le plus grand ").append("%.1f ms".format(Locale.FRANCE, r.ecartMaxUs / 1000.0))
        }
    }
    private val ecartsMs = LongArray(MAX_MS + 1)

    // Dérive du temps à l'écran : intervalle à l'écran comparé à
    // l'intervalle PTS.
    private var ecartsPlus8ms = 0L
    private var ecartsPlus16ms = 0L
    private var ecartMaxUs = 0L

    /**
     * Every public method is synchronized on the instance, so images, resets and readings never
     * interleave.
     */
    @Synchronized
    fun image(ptsUs: Long, quandImageNs: Long) {
        // Every image is counted, including the first one and those whose interval is rejected.
        images++
        val p = precedentPtsUs
        val q = precedentAffichageNs
        precedentPtsUs = ptsUs
        precedentAffichageNs = quandImageNs
        if (p == Long.MIN_VALUE || q == Long.MIN_VALUE) return
        val dpts = ptsUs - p
        val dnan = quandImageNs - q
        // A PTS that does not advance, one that advances by more than a second, or a display time
        // that goes backwards is counted only in sauts, with no histogram or drift update.
        if (dpts <= 0 || dpts > SAUT_US || dnan < 0) { sauts++; return }
        dureeFilmUs += dpts
        intervallesGardes++
        // Bucket index is the whole milliseconds, truncated: a 16.7 ms interval lands in 16, and
        // 300 ms lands in MAX_MS.
        ecartsMs[(dnan / 1_000_000).toInt().coerceIn(0, MAX_MS)]++

        // Écart, en µs, entre le temps à l'écran et le temps prévu.
        val derive = kotlin.math.abs(dnan / 1000 - dpts)
        if (derive > 8000) ecartsPlus8ms++
        if (derive > 16000) ecartsPlus16ms++
        if (derive > ecartMaxUs) ecartMaxUs = derive
    }

    /**
     * Only the previous markers are cleared; counters and histogram keep their values, and images
     * keeps counting.
     */
    @Synchronized
    fun saut() {
        // Rupture annoncée : le prochain intervalle ne part pas d'ici,
        // et ce n'est pas un « saut » au sens du compteur.
        precedentPtsUs = Long.MIN_VALUE; precedentAffichageNs = Long.MIN_VALUE
    }

    @Synchronized
    fun raz() {
        precedentPtsUs = Long.MIN_VALUE; precedentAffichageNs = Long.MIN_VALUE
        images = 0; dureeFilmUs = 0; sauts = 0; intervallesGardes = 0
        ecartsPlus8ms = 0; ecartsPlus16ms = 0; ecartMaxUs = 0
        java.util.Arrays.fill(ecartsMs, 0)
    }

    @Synchronized
    fun releve(fpsEcran: Float): Releve {
        // Fréquence d'écran inconnue (1 i/s ou moins) : pas de battements.
        val periodeEcranNs = if (fpsEcran > 1f) (1e9 / fpsEcran).toLong() else 0L
        val battements = LongArray(6)
        if (periodeEcranNs > 0) for (msEcart in ecartsMs.indices) {
            val n = ecartsMs[msEcart]
            if (n == 0L) continue
            // Each bucket is taken at its midpoint, bucket + 0.5 ms.
            val nanEcart = msEcart * 1_000_000L + 500_000L
            // Rounds to the nearest whole number of screen periods: at 60 Hz, bucket 33 gives
            // (33,500,000 + 8,333,333) / 16,666,666 = 2; bucket 0 gives 0; anything from 5 periods
            // up goes into the last entry.
            battements[((nanEcart + periodeEcranNs / 2) / periodeEcranNs).toInt().coerceIn(0, 5)] += n
        }
        return Releve(images, dureeFilmUs, periodeEcranNs, battements.toList(), ecartsPlus8ms, ecartsPlus16ms, ecartMaxUs, sauts)
            .also { it.intervalles = intervallesGardes }
    }
}
