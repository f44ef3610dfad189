/*
 * Builds the health bulletin of a provider from its per-day counters (SanteStore.jours): the
 * cuts of the last JOURS_BULLETIN days up to today, the half-hour slot where most of them fell,
 * the dominant cause, the replays and reloads counted, and the verdict of VerdictSante.
 */
package com.quavolix.app.sante

/** Calcul du bulletin de santé. Pur. */
object BulletinSante {

    /** [jours] : clé de jour (AAAAMMJJ) → compteurs ; [aujourdhui] : la clé du jour courant. */
    fun calculer(jours: Map<String, Map<String, Int>>, aujourdhui: String): Bulletin {
        val retenus = jours.keys.filter { it <= aujourdhui }.sortedDescending().take(SanteReleves.JOURS_BULLETIN)
        val compteurs = retenus.mapNotNull { jours[it] }
        val coupures = compteurs.flatMap { SanteReleves.coupures(it) }
        val creneau = coupures.groupingBy { it.tranche }.eachCount().maxByOrNull { it.value }
            ?.let { (tranche, nombre) -> Creneau(tranche * 30, tranche * 30 + 30, nombre) }
        return Bulletin(
            coupures = coupures,
            creneau = creneau,
            cause = VerdictSante.INSTANCE.dominante(coupures)?.first as Cause?,
            replays = compteurs.sumOf { it["replays"] ?: 0 },
            rechargements = compteurs.sumOf { it["rechargements"] ?: 0 },
            verdict = VerdictSante.INSTANCE.verdict(coupures),
            jours = retenus.size,
        )
    }
}
