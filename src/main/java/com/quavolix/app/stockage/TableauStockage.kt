/*
 * Turns named byte counts into sorted tables with percentage shares and renders them as text.
 * construire sums only positive sizes and rounds each share. taille picks a binary KO, MO or GO
 * unit with French number formatting. uneLigne and ligneComplete join entries with " · " and take
 * the size formatting from the caller. An entry with negative octets shows its detail text instead
 * of a size.
 */
package com.quavolix.app.stockage

import java.util.Locale

object TableauStockage {
    data class Entree(val nom: String, val octets: Long, val pourcent: Int?, val detail: String?)
    data class Tableau(val total: Long, val lignes: List<Entree>)

    data class Taille(val valeur: String, val unite: Unite)
    enum class Unite { KO, MO, GO }

    private const val KO = 1024.0
    private const val MO = KO * KO
    private const val GO = MO * KO

    /**
     * Units are powers of 1024. For example, 1610612736 bytes gives "1,50" GO and 5242880 gives
     * "5" MO. Only the KO branch clamps negatives to 0.
     */
    fun taille(octets: Long): Taille = when {
        octets.toDouble() >= GO -> Taille("%.2f".format(Locale.FRANCE, octets / GO), Unite.GO)
        octets.toDouble() >= MO -> Taille("%.0f".format(Locale.FRANCE, octets / MO), Unite.MO)
        else -> Taille("%.0f".format(Locale.FRANCE, (if (octets < 0) 0L else octets) / KO), Unite.KO)
    }

    fun uneLigne(lignes: Tableau, total: String, format: (Long) -> String, nombreMax: Int = 10): String {
        val entete = "$total ${format(lignes.total)}"
        val entrees = lignes.lignes.take(nombreMax).map { entree ->
            val valeur = if (entree.octets < 0) entree.detail.orEmpty() else {
                val pourcent = entree.pourcent?.let { " ($it %)" }.orEmpty()
                "${format(entree.octets)}$pourcent"
            }
            "${entree.nom} $valeur"
        }
        return (listOf(entete) + entrees).joinToString(" · ")
    }

    fun ligneComplete(
        alias: Tableau,
        autres: Tableau,
        server: String,
        totalTitre: String,
        totalAutre: String,
        format: (Long) -> String,
    ): String {
        // The first part stops at ten entries by default, while seconde lists every entry of
        // autres.
        val premiere = uneLigne(alias, server, format)
        val seconde = autres.lignes.joinToString(" · ") { entree ->
            val valeur = if (entree.octets < 0) entree.detail.orEmpty() else {
                val pourcent = entree.pourcent?.let { " ($it %)" }.orEmpty()
                "${format(entree.octets)}$pourcent"
            }
            "${entree.nom} $valeur"
        }
        return "$premiere ‖ $totalTitre $seconde ‖ $totalAutre"
    }

    data class Ligne(val nom: String, val octets: Long, val detail: String? = null)

    fun construire(lignes: List<Ligne>): Tableau {
        // Only positive sizes count toward the total; every line is still listed.
        val resolues = lignes.filter { it.octets > 0 }
        val total = resolues.sumOf { it.octets }
        /**
         * The sort runs by size descending with name as the tie-break, so negative, unsized lines
         * end up last.
         */
        val tries = lignes.sortedWith(
            compareByDescending<Ligne> { it.octets }.thenBy { it.nom },
        )
        val entrees = tries.map { ligne ->
            val pourcent = if (ligne.octets >= 0 && total > 0) {
                ((ligne.octets * 100L + total / 2) / total).toInt()
            } else {
                null
            }
            Entree(ligne.nom, ligne.octets, pourcent, ligne.detail)
        }
        return Tableau(total, entrees)
    }
}
