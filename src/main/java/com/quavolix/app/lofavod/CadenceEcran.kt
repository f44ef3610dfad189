/*
 * Works out a video's frame rate from timestamps in microseconds and picks a display mode whose
 * refresh rate suits it. cadenceDesEchantillons fits sample instants to the grid of a known
 * period, while cadenceMesuree averages the regular gaps between frame instants, and both return
 * one of the known cadences. modeVoulu then keeps only modes of the current size whose frequency
 * lies near an integer multiple of that rate, as measured by ecart. The remaining functions format
 * the French log lines, and no mutable state is shared.
 */
package com.quavolix.app.lofavod

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Cadence du flux et fréquence de l'écran. Logique pure : aucun appel Android ici,
 * donc testable sans téléviseur.
 */
object CadenceEcran {

    /** Les cadences connues, celles que l'on accepte de nommer. */
    private val CADENCES = floatArrayOf(23.976f, 24f, 25f, 29.97f, 30f, 50f, 59.94f, 60f)

    /**
     * Écart relatif maximal entre la fréquence d'un mode et le multiple entier
     * le plus proche de la cadence.
     */
    private const val ECART_ACCEPTE = 0.0011f

    /** Nombre minimal d'instants pour mesurer une cadence. */
    const val IMAGES_MESUREES = 48

    /**
     * Dérive minimale, cumulée sur toute la rafale, entre deux périodes candidates
     * pour qu'elles se départagent (en µs).
     */
    private const val DERIVE_MINI_US = 4400.0

    /**
     * Cadence tirée des instants d'échantillons : on écarte les premiers, puis la
     * période médiane désigne les candidates ; seule celle dont la grille porte
     * tous les instants est retenue, à condition qu'aucune autre candidate n'en
     * soit trop proche sur la durée de la rafale.
     */
    fun cadenceDesEchantillons(synchros: List<Long>): Float? {
        // At least 56 samples are needed, the first tier.
        if (synchros.size < PALIERS_TUNNEL[0]) return null
        // Duplicates are removed after the first 8 sorted instants are dropped, so no gap is zero.
        val s = synchros.sorted().drop(ECHANTILLONS_ECARTES).distinct()
        if (s.size < PALIERS_TUNNEL[0] / 2) return null
        val intervalles = s.zipWithNext { a, b -> b - a }.sorted()
        // This is the upper median: with 60 intervals it is element 30.
        val periode = intervalles[intervalles.size / 2].toDouble()
        // Périodes connues à 5 % (plus la marge) de la période médiane
        val candidates = PERIODES_US.filter { kotlin.math.abs(it.second - periode) <= 0.05 * periode + MARGE_GRILLE_US }
        // singleOrNull gives null both when no grid fits and when several do.
        val choisie = candidates.filter { surLaGrille(s, it.second) }.singleOrNull()
            ?: return null  // aucune grille, ou plusieurs : pas de verdict
        // n is the number of periods the burst spans, which turns a per-period difference into a
        // drift over the whole burst.
        val n = s.size - 1
        // Une autre candidate trop proche sur toute la rafale : indécidable
        if (candidates.any { it !== choisie && abs(it.second - choisie.second) * n < DERIVE_MINI_US }) return null
        return choisie.first
    }

    /** Premiers échantillons (après tri) écartés avant la mesure. */
    private const val ECHANTILLONS_ECARTES = 8

    /** Dispersion tolérée des instants autour de la grille, en µs. */
    private const val MARGE_GRILLE_US = 1100.0

    /**
     * The first instant is the origin, so its residual of 0 seeds the min and max, and the spread
     * of the residuals must stay within 1100 µs.
     */
    private fun surLaGrille(moments: List<Long>, periode: Double): Boolean {
        val origine = moments.first()
        var reste_min = 0.0
        var reste_max = 0.0
        for (t in moments) {
            val d = (t - origine).toDouble()
            // With a period of 40000 and d = 80600, round(2.015) = 2, so the residual is 600.
            val reste = d - (d / periode).roundToLong() * periode
            if (reste < reste_min) reste_min = reste
            if (reste > reste_max) reste_max = reste
            if (reste_max - reste_min > MARGE_GRILLE_US) return false
        }
        return true
    }

    /**
     * Cadence mesurée sur des instants d'images : les intervalles positifs proches
     * de la médiane (à 5 %) doivent en faire au moins les quatre cinquièmes ; leur
     * moyenne donne la cadence, ramenée à une cadence connue.
     */
    fun cadenceMesuree(instants: List<Long>): Float? {
        if (instants.size < IMAGES_MESUREES) return null
        // Gaps that are not positive come from repeated instants and are dropped before at least
        // 24 are required.
        val intervalles = instants.sorted().zipWithNext { a, b -> b - a }.filter { it > 0 }
        if (intervalles.size < 24) return null
        val mediane = intervalles.sorted()[intervalles.size / 2]
        // A gap is regular within 5 %: for a median of 40000, that means 38000 to 42000.
        val reguliers = intervalles.filter { abs(it - mediane) * 20 <= mediane }
        // At least four fifths must be regular: with 40 gaps, 32 are needed.
        if (reguliers.size * 5 < intervalles.size * 4) return null
        // A mean of 41708 µs gives about 23.976 frames per second.
        return cadenceConnue(1_000_000f / reguliers.average().toFloat())
    }

    /** Nombres d'échantillons par palier ; le premier est le minimum de [cadenceDesEchantillons]. */
    val PALIERS_TUNNEL = listOf(56, 112, 160, 224, 288)

    /** Mode de sortie de l'écran : dimensions et fréquence. */
    data class Mode(val id: Int, val largeur: Int, val hauteur: Int, val hz: Float)

    /**
     * Mode de mêmes dimensions dont la fréquence colle le mieux à [fps], s'il fait
     * nettement mieux que le mode [courant] ; sinon null.
     */
    fun modeVoulu(modes: List<Mode>, courant: Mode, fps: Float): Mode? {
        // A current mode with no usable multiple counts as infinitely far, so any accepted mode
        // beats it.
        val derive_courant = ecart(courant.hz, fps) ?: Float.MAX_VALUE
        return modes
            .filter { it.largeur == courant.largeur && it.hauteur == courant.hauteur }
            .mapNotNull { mode -> ecart(mode.hz, fps)?.takeIf { it <= ECART_ACCEPTE }?.let { mode to it } }
            .minWithOrNull(compareBy({ it.second }, { it.first.hz }))  // à écart égal, la fréquence la plus basse
            ?.takeIf { (mode, derive) -> mode.id != courant.id && derive < derive_courant - 1e-4f }
            ?.first
    }

    /** Fréquences distinctes, triées, proposées par l'écran pour ces dimensions. */
    fun frequences(modes: List<Mode>, courant: Mode): String =
        modes.filter { it.largeur == courant.largeur && it.hauteur == courant.hauteur }
            .map { it.hz }.distinct().sorted()
            .joinToString(", ") { "%.2f".format(Locale.FRANCE, it).trimEnd('0').trimEnd(',') } + " Hz"

    /** Ligne de journal : cadence du film, et fréquence de l'écran gardée ou changée. */
    fun texte(cadenceFps: Float?, mesuree: Boolean, candidat: Float, rail: Float?): String {
        val avant = cadenceFps?.let { "${hz(it)} i/s${if (mesuree) " (mesurée)" else " (annoncée)"}" }
            ?: "cadence inconnue"
        val apres = "${"%.2f".format(Locale.FRANCE, candidat).trimEnd('0').trimEnd(',')} Hz"
        // A null rail means the display frequency was left unchanged.
        if (rail == null) return "Cadence : $avant · écran gardé à $apres"
        return "Cadence : $avant · écran passé de $apres à ${"%.2f".format(Locale.FRANCE, rail).trimEnd('0').trimEnd(',')} Hz"
    }

    private fun hz(fps: Float): String =
        "%.3f".format(Locale.FRANCE, fps).trimEnd('0').trimEnd(',')

    /**
     * Écart relatif entre [frequence] / [cadence] et son multiple entier le plus
     * proche ; null si ce multiple est nul.
     */
    fun ecart(frequence: Float, cadence: Float): Float? {
        val multiple = frequence / cadence
        // A frequency below half the cadence rounds to 0: 10 Hz against 25 fps gives 0.4, so the
        // result is null.
        val fois = multiple.roundToInt().takeIf { it >= 1 } ?: return null
        return kotlin.math.abs(multiple - fois) / fois
    }

    /** Période de chaque cadence connue, en µs. */
    private val PERIODES_US: List<Pair<Float, Double>> = listOf(
        23.976f to 41708.333333333336,
        24f to 41666.666666666664,
        25f to 40000.0,
        29.97f to 33366.666666666664,
        30f to 33333.333333333336,
        50f to 20000.0,
        59.94f to 16683.333333333332,
        60f to 16666.666666666668
    )

    /** Cadence connue la plus proche de [fps], si elle en est à 2 % au plus. */
    fun cadenceConnue(fps: Float): Float? {
        if (fps <= 0f) return null
        // 24.4 maps to 24 because 0.4 ≤ 0.48, while 26 is rejected because it is 1 away from 25
        // and the limit is 0.5.
        return CADENCES.minByOrNull { abs(it - fps) }?.takeIf { abs(it - fps) <= it * 0.02f }
    }

    /**
     * Suite de la ligne de relevé : la raison quand rien n'a été demandé, sinon la
     * fréquence demandée et celle obtenue.
     */
    fun suiteReleve(demandee: Float?, plusProche: Float?, presente: Boolean, obtenue: Float?, impertinents: String): String {
        // The checks run in order: unknown rate first, then no suitable frequency on the display,
        // then what was requested against what was obtained.
        if (demandee == null) return " · raison : cadence du film inconnue"
        if (plusProche == null && !presente) return " · raison : l'écran ne propose aucune fréquence adaptée à ${hz(demandee)} i/s (fréquences : $impertinents)"
        // Sans mode plus proche, c'est la cadence du film qui a été confiée à Android.
        val demande = plusProche?.let { "${hz(it)} Hz" } ?: "${hz(demandee)} i/s à Android"
        // An obtained frequency that is not known is shown as "?".
        val reellement = obtenue?.let { "${hz(it)} Hz" } ?: "?"
        return " · demandée : $demande · obtenue : $reellement"
    }
}
