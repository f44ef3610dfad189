/*
 * Estimates, per channel, how well a guide's programmes line up with a reference source once
 * shifted by a constant offset, then picks the channel that matches best. paires tries each
 * candidate offset. For each one it greedily pairs every guide programme with the nearest unused
 * reference programme of the same title key, and it keeps the highest pair count. retenir takes
 * such counts for several candidate channels and keeps the best one only if it clears absolute,
 * proportional and margin thresholds.
 */
package com.quavolix.app.epgcore.internal

import java.text.Normalizer
import kotlin.math.abs

/**
 * Détection d'un décalage d'horaires constant entre un guide et une source de référence,
 * par canal.
 *
 * - [paires] cherche, pour chaque décalage candidat, combien d'émissions du guide trouvent
 *   dans la référence une émission de même clé de titre à [TOLERANCE_MS] près, chaque
 *   émission de la référence ne servant qu'une fois ; le meilleur décalage l'emporte.
 * - [retenir] ne garde le meilleur canal que s'il atteint [MIN_PAIRES] paires, au moins
 *   [PART_MIN] des émissions du guide, et [FACTEUR] fois le score du second canal.
 */
internal object HorairesGuide {

    /** Décalages candidats (multiples de 30 m jusqu'à ±3 h, granularité télévision). */
    val DECALAGES_MS: List<Long> = (-6..6).map { it * 1_800_000L }

    const val MIN_PAIRES = 3

    /**
     * The key defaults to cleTitre of the title, so accents, punctuation and spaces are ignored
     * when matching: "Été, soir" and "ete soir" share the key "etesoir".
     */
    data class Emission(val debut: Long, val titre: String, val cle: String = cleTitre(titre))

    /** Clé de titre : décomposition NFD, sans marques diacritiques, lettres et chiffres seuls,
     *  en minuscules.
     */
    fun cleTitre(titre: String): String =
        Normalizer.normalize(titre, Normalizer.Form.NFD)
            .filter { Character.isLetterOrDigit(it) && Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .lowercase()

    /** Nombre maximal d'émissions du guide ([predites]) appariées dans la source de
     *  référence ([reference]) pour un même décalage — même clé de titre, tolérance de 10 min,
     *  chaque émission de la référence ne consommant qu'une correspondance.
     */
    fun paires(predites: List<Emission>, reference: List<Emission>): Int = paires(predites, reference.groupBy { it.cle })

    /** Même calcul, sur une référence déjà indexée par clé de titre. */
    fun paires(predites: List<Emission>, indexReference: Map<String, List<Emission>>): Int {
        if (predites.isEmpty() || indexReference.isEmpty()) return 0
        val cles = predites.map { it.cle }
        // Exits before the thirteen offset passes when no guide key exists in the reference.
        if (cles.none { it in indexReference }) return 0
        var meilleur = 0
        for (decalage in DECALAGES_MS) {
            // The used set is reset for each offset, so every offset is scored on its own.
            val consommees = hashSetOf<Emission>()
            var appairees = 0
            // Pairing is greedy in guide order: an earlier programme can take a reference
            // programme that a later one would have matched more closely.
            predites.forEachIndexed { i, emission ->
                val candidat = indexReference[cles[i]].orEmpty()
                    .filter { it !in consommees }
                    .minByOrNull { abs(it.debut + decalage - emission.debut) } ?: return@forEachIndexed
                // Example: a guide programme at 20:00 and a reference one at 19:30 give a delta of
                // 0 at the +30 min offset. If the nearest unused candidate is more than 10 min
                // away, the programme stays unpaired and no farther candidate is tried.
                val delta = abs(candidat.debut + decalage - emission.debut)
                if (delta <= TOLERANCE_MS) {
                    consommees.add(candidat)
                    appairees++
                }
            }
            if (appairees > meilleur) meilleur = appairees
        }
        return meilleur
    }

    /** 10 min : écart maximal toléré entre deux débuts appariés. */
    const val TOLERANCE_MS = 600_000L

    /** Nombre minimal d'émissions du guide pour tenter une retenue. */
    const val MIN_EMISSIONS = 4

    /** Part minimale des émissions du guide qui doivent être appariées par le meilleur canal. */
    const val PART_MIN = 0.6

    /** Le meilleur score doit valoir au moins FACTEUR fois celui du second canal. */
    const val FACTEUR = 2

    fun assezDEmissions(nbGuide: Int): Boolean = nbGuide >= MIN_EMISSIONS

    /** Canal retenu : `paires` correspondances sur `sur` émissions du guide. */
    data class Retenue(val source: String, val canal: String, val paires: Int, val sur: Int)

    /** Choisit le meilleur canal parmi les scores fournis.
     *  Chaque entrée : (source, canal, nombre de paires).
     */
    fun retenir(nbGuide: Int, entrees: List<Triple<String, String, Int>>): Retenue? {
        if (nbGuide < MIN_EMISSIONS) return null
        /**
         * Entries with zero pairs are dropped, channel names are compared case-insensitively, and
         * each channel keeps only its highest-scoring entry, so the second place is always a
         * different channel.
         */
        val meilleureParCanal = entrees
            .filter { it.third > 0 }
            .groupBy { it.second.lowercase() }
            .mapNotNull { (_, cands) -> cands.maxByOrNull { it.third } }
            .sortedByDescending { it.third }
        val top = meilleureParCanal.firstOrNull() ?: return null
        val meilleur = top.third
        val second = meilleureParCanal.getOrNull(1)?.third ?: 0
        if (meilleur < MIN_PAIRES) return null
        /**
         * Example with nbGuide 10: a best of 7 and a second of 3 pass all three checks (7 ≥ 3, 7 ≥
         * 6.0, 7 ≥ 6). With a second of 4, 7 < 8 and nothing is retained. A tie between two
         * channels always fails.
         */
        if (meilleur < nbGuide * PART_MIN) return null // au moins 60 % des émissions du guide appariées
        if (meilleur < second * FACTEUR) return null // écart x2 avec le second canal
        /**
         * The returned channel keeps the spelling of the winning entry, not the lowercased
         * grouping key.
         */
        return Retenue(source = top.first, canal = top.second, paires = meilleur, sur = nbGuide)
    }
}
