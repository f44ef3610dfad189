/*
 * Pure helpers for deleting a provider: the batch size, the order of tables by row count, the log
 * line summing per-table work, and a split of identifiers by how long ago they were last seen.
 * Nothing here touches the database.
 */
package com.quavolix.app.fournisseur

import java.util.Locale

/**
 * Décisions pures de la suppression d'un fournisseur — par table, hors base.
 */
internal object RegleEffacement {

    /** Lignes par lot d'effacement. */
    const val LOT = 2_000

    /**
     * Trente jours : un identifiant vu pour la dernière fois il y a au moins
     * ce délai est rangé sans abonnement.
     */
    const val DELAI_SANS_ABONNEMENT_MS = 30L * 24 * 60 * 60 * 1000

    /** Une table rasée : ce qui a été effacé d'elle, et son coût. */
    data class Table(val nom: String, val lignes: Long, val ms: Long)

    /**
     * Les tables qui ont des lignes, de la plus grosse à la plus petite,
     * puis par nom à poids égal.
     */
    fun ordre(lignes: Map<String, Long>): List<String> =
        lignes.filterValues { it > 0 }.entries.sortedWith(
            compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key },
        ).map { it.key }

    /** Un temps en secondes, virgule française (12,5 s). */
    private fun secondes(ms: Long): String = String.format(Locale.FRANCE, "%.1f s", ms / 1000.0)

    /** La ligne de journal : chaque table, ses lignes et son temps, puis le total. */
    fun ligne(tables: List<Table>, totalMs: Long): String {
        // An empty list still yields a line, for example "Effacement du fournisseur : aucune ligne
        // · total 0,0 s" for a zero total.
        val decompte = if (tables.isEmpty()) {
            "aucune ligne"
        } else {
            // Table("film", 1200, 3400) renders as "film 1200 lignes en 3,4 s". Tables keep the
            // order given.
            tables.joinToString(" · ") { "${it.nom} ${it.lignes} lignes en ${secondes(it.ms)}" }
        }
        return "Effacement du fournisseur : $decompte · total ${secondes(totalMs)}"
    }

    /**
     * Sépare les identifiants des deux ensembles : d'abord ceux dont la dernière
     * vue date d'au moins [DELAI_SANS_ABONNEMENT_MS], puis les autres avec leur
     * dernière vue. Un identifiant jamais vu compte comme vu [maintenant].
     */
    fun sansAbonnement(
        identifiants: Set<String>,
        abonnement: Set<String>,
        vueReceue: Map<String, Long>,
        maintenant: Long,
    ): Pair<List<String>, Map<String, Long>> {
        // Both sets are merged. An identifier with no recorded view defaults to maintenant, so its
        // elapsed time is zero and it lands in the second part.
        val vues = identifiants.union(abonnement).associateWith { vueReceue[it] ?: maintenant }
        // With maintenant at 40 days and a last view at 5 days, 35 days have passed, which meets
        // the thirty-day delay, so the identifier goes first.
        val garderEntier = vues
            .filterValues { maintenant - it >= DELAI_SANS_ABONNEMENT_MS }
            .keys
            .toList()
        val gardes = garderEntier.toSet()
        // The map keeps exactly the identifiers not in the list, each with its last view.
        return Pair(garderEntier, vues - gardes)
    }
}
