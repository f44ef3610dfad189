/*
 * Judges whether a film's frame rate fits the screen's refresh rate. mesurer turns presentation
 * timestamps into a Mesure: frames per second, regularity, and whether the rate was snapped to an
 * exact one. juger picks the rate to trust from that Mesure and an optional announced rate, then
 * divides the refresh rate by it. fractionProche finds the nearest simple ratio, and the relative
 * gap to that ratio selects the Etat. The object holds no mutable state, so its functions can be
 * called in any order.
 */
package com.quavolix.app.synchroimageson

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Détection d'un film mal calé sur la fréquence de l'écran.
 *
 * La cadence du film (annoncée, ou mesurée à partir des horodatages des images)
 * est comparée à la fréquence de l'écran : le rapport écran / cadence est
 * rapproché de la fraction simple la plus proche (dénominateur 1 à 5) :
 *
 *   • écart relatif sous [DERIVE_MINI]            → CALÉE,
 *   • écart relatif jusqu'à [DERIVE_MAXI]         → MAL CALÉE,
 *   • au-delà                                     → HORS LIMITE,
 *   • mesure irrégulière, absente ou en désaccord → INCERTAINE.
 */
object FilmMalCale {

    /** Cadences exactes usuelles (NTSC et entières). */
    private val CADENCES_EXACTES = doubleArrayOf(
        23.976023976023978, 24.0, 25.0, 29.97002997002997,
        30.0, 50.0, 59.94005994005994, 60.0
    )

    /**
     * INCERTAINE covers every case where no rate could be trusted, so its Verdict carries a null
     * cadence.
     */
    enum class Etat { CALE, MAL_CALE, HORS_LIMITE, INCERTAINE }

    /** @param cadence cadence retenue pour le jugement ; null si incertaine.
     *  @param annoncee cadence annoncée (> 0), si fournie.
     *  @param mesuree cadence mesurée en images par seconde, si mesurée.
     *  @param ecranHz fréquence de l'écran.
     *  @param fraction fraction simple la plus proche de ecranHz / cadence.
     *  @param derive écart relatif entre ecranHz / cadence et [fraction] (0 si non jugée).
     *  @param periodeSaccadeS période du motif saccadé en secondes, si le film n'est pas calé.
     *  Propriété [vitesse] : ecranHz / cadence / fraction, ou 1 sans cadence. */
    data class Verdict(
        val etat: Etat,
        val cadence: Double?,
        val annoncee: Double?,
        val mesuree: Double?,
        val ecranHz: Double,
        val fraction: Double = 1.0,
        val derive: Double = 0.0,
        val periodeSaccadeS: Double? = null
    ) {
        /**
         * For a 60 Hz screen and 23.976 fps with fraction 2.5, this gives about 1.001.
         */
        val vitesse: Double
            get() = if (cadence == null || cadence <= 0.0) 1.0 else ecranHz / cadence / fraction
    }

    /** Arrondit à la cadence exacte voisine (à 0,006 près), sinon rend la valeur telle quelle. */
    fun exacte(mesure: Double): Double =
        CADENCES_EXACTES.firstOrNull { kotlin.math.abs(it - mesure) <= 0.006 } ?: mesure

    /**
     * Fraction de dénominateur 1 à [DENOMINATEUR_MAXI] (numérateur au moins 1)
     * la plus proche de [mesure], en écart relatif.
     */
    fun fractionProche(mesure: Double): Double {
        // Starting from the largest possible gap makes the first denominator always replace the
        // initial ratio of 1.
        var meilleure = 1.0
        var ecart = Double.MAX_VALUE
        for (multiple in 1..DENOMINATEUR_MAXI) {
            // The floor of 1 keeps the candidate positive, so the relative gap below never divides
            // by zero.
            val entier = (mesure * multiple).roundToLong().coerceAtLeast(1L)
            val candidate = entier / multiple.toDouble()
            val rel = kotlin.math.abs(mesure - candidate) / candidate
            // The 1e-12 margin stops an equal gap from a later denominator replacing an earlier
            // one, so 2.5 found at denominator 2 is kept rather than 10/4.
            if (rel < ecart - 1e-12) {   // à ex aequo, le multiple le plus petit gagne
                ecart = rel
                meilleure = candidate
            }
        }
        return meilleure
    }

    /**
     * Juge la cadence. [annonceeHz] = cadence annoncée (ignorée si ≤ 0) ; [mesure] =
     * cadence mesurée. Avec une mesure, elle doit être régulière et, si une annonce
     * existe, coïncider avec elle à [ACCORD_ANNONCE] près ; c'est alors la mesure qui
     * est retenue. Sans mesure, l'annonce est arrondie à la cadence exacte voisine.
     * Sinon, ou si [ecranHz] ≤ 0, le verdict est INCERTAINE.
     */
    fun juger(annonceeHz: Double?, mesure: Mesure?, ecranHz: Double): Verdict {
        // A non-positive announced rate is treated as absent.
        val annoncee = annonceeHz?.takeIf { it > 0.0 }
        if (ecranHz <= 0.0) return Verdict(Etat.INCERTAINE, null, annoncee, mesure?.ips, ecranHz)
        val cadence = if (mesure != null) {
            // L'annonce, si présente, doit coïncider avec la mesure.
            val accord = annoncee == null ||
                kotlin.math.abs(annoncee - mesure.ips) <= mesure.ips * ACCORD_ANNONCE
            // An irregular measurement, or one more than 0.5 % away from the announced rate,
            // leaves no rate that can be trusted.
            if (!mesure.reguliere || !accord) {
                return Verdict(Etat.INCERTAINE, null, annoncee, mesure.ips, ecranHz)
            }
            mesure.ips
        } else {
            // Pas de mesure ni d'annonce → on ne peut pas juger.
            if (annoncee == null) return Verdict(Etat.INCERTAINE, null, null, null, ecranHz)
            // Without a measurement, an announced 23.98 becomes 23.976 because it lies within
            // 0.006 of it.
            exacte(annoncee)
        }
        val rapport = ecranHz / cadence
        // Example: a 60 Hz screen with 23.976 fps gives rapport 2.5025; denominator 2 yields 2.5
        // with a 0.1 % gap, closer than 3, 8/3 or 13/5.
        val fraction = fractionProche(rapport)
        val rel = kotlin.math.abs(rapport - fraction) / fraction
        // This is the gap in Hz between the rate that would fit the screen exactly and the actual
        // rate: 60 / 2.5 − 23.976 = 0.024.
        val derive = kotlin.math.abs(ecranHz / fraction - cadence)
        // The 0.001 gap from the example is at least DERIVE_MINI and within DERIVE_MAXI, so that
        // film is MAL_CALE.
        val etat = when {
            rel < DERIVE_MINI -> Etat.CALE
            rel <= DERIVE_MAXI -> Etat.MAL_CALE
            else -> Etat.HORS_LIMITE
        }
        // The stutter pattern repeats once per beat of that frequency gap, here 1 / 0.024 ≈ 41.7
        // s; a film that is CALE, or one with a zero gap, gets no period.
        val periodeSaccadeS = if (etat == Etat.CALE || derive <= 0.0) null else 1.0 / derive
        // The derive field receives the relative gap rel, not the gap in Hz.
        return Verdict(etat, cadence, annoncee, mesure?.ips, ecranHz, fraction, rel, periodeSaccadeS)
    }

    /** Mesure = images/s + régularité + sûreté du recalage sur une cadence exacte. */
    data class Mesure(val ips: Double, val reguliere: Boolean, val sure: Boolean = true)

    /**
     * Mesure la cadence image à partir des horodatages de présentation (µs), doublons
     * retirés. Le pas médian sert d'unité : chaque pas compte pour au moins une image,
     * arrondi au nombre de pas médians qu'il contient. La mesure est régulière si au
     * moins [PART_REGULIERE] des pas sont à [TOLERANCE_INTERVALLE] près de la période.
     * Elle est recalée sur une cadence exacte si une seule est compatible avec la
     * précision des horodatages ; si plusieurs le sont, elle n'est pas sûre.
     * Rend null s'il y a moins de [IMAGES_MINI] horodatages distincts.
     */
    fun mesurer(timestampsUs: List<Long>): Mesure? {
        if (timestampsUs.size < IMAGES_MINI) return null
        /**
         * Removing duplicates before sorting keeps repeated timestamps from producing zero steps,
         * which is why the count is checked again.
         */
        val ts = timestampsUs.asSequence().distinct().sorted().toList()
        if (ts.size < IMAGES_MINI) return null
        val pas = ts.zipWithNext { a, b -> b - a }
        /**
         * Taking the element at half the sorted steps gives the median step, the upper middle one
         * when the count is even.
         */
        val mini = pas.sorted()[pas.size / 2].toDouble()
        if (mini <= 0) return null
        /**
         * With 40000 µs steps, an 80000 µs gap counts as two frames, so a dropped frame does not
         * lower the measured rate.
         */
        val images = pas.sumOf { maxOf(1L, (it / mini).roundToLong()) }
        val duree = (ts.last() - ts.first()).toDouble()
        val periode = duree / images
        val dans = pas.count { kotlin.math.abs(it - periode) <= TOLERANCE_INTERVALLE * periode }
        /**
         * The measurement is regular when at least 90 % of the steps lie within 3 % of the average
         * period.
         */
        val reguliere = dans >= pas.size * PART_REGULIERE
        val ips = 1e6 / periode
        // Horodatages tous multiples de 1000 µs → résolution d'une milliseconde.
        val resolution = if (ts.all { it % 1000L == 0L }) 1000.0 else 1.0
        /**
         * Over 2 s of millisecond timestamps this gives 0.1 %, so 25.01 fps matches only 25.
         */
        val tolerance = maxOf(2.0 * resolution / duree, 1e-6)
        val candidates = CADENCES_EXACTES.filter { kotlin.math.abs(it - ips) <= it * tolerance }
        /**
         * Snapping happens only when exactly one exact rate matches; several matches keep the raw
         * rate and mark it as not sure.
         */
        return when (candidates.size) {
            0 -> Mesure(ips, reguliere, true)
            1 -> Mesure(candidates[0], reguliere, true)
            else -> Mesure(ips, reguliere, false)
        }
    }

    /** Seuils. */
    const val TOLERANCE_INTERVALLE = 0.03
    const val PART_REGULIERE = 0.90
    /**
     * 48 distinct timestamps give at least 47 steps for the median and the regularity count.
     */
    const val IMAGES_MINI = 48
    /**
     * A relative gap below 0.02 % counts as CALE.
     */
    const val DERIVE_MINI = 0.0002
    const val DERIVE_MAXI = 0.03
    const val DERIVE_RETRAITS_MAXI = 0.005
    private const val DENOMINATEUR_MAXI = 5
    /** Écart max ANNONCE↔mesure pour que l'annonce soit jugée fiable (≈0,5 %). */
    const val ACCORD_ANNONCE = 0.005
}
