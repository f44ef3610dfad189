/*
 * Works out, for each matching key, which guide sources cover it, and which candidate channels
 * still have no guide. relire passes every channel of every guide to
 * RattacheurGuide.rattacherPublic and builds two maps, both keyed by matching key and then by
 * source. One map keeps the best attachment type found. The other collects the distinct channel
 * ids that led there. The two maps are joined into Lien values. calculer only filters a candidate
 * collection against three exclusion sets.
 */
package com.quavolix.app.epgcore.internal

internal object ChainesEncoreSansGuide {
    /** Source de guide, avec ses pays et ses canaux. */
    internal class Guide(
        val source: String,
        val pays: Set<String>,
        val canaux: List<Pair<String, List<String>>>,
    )

    /** Type de rattachement et nombre de canaux du guide rattachés à la chaîne. */
    internal data class Lien(val type: TypeRattachement, val chainesDuGuide: Int)

    /** Relit les guides et dit quels guides couvrent chaque chaîne, avec le meilleur type de rattachement. */
    fun relire(rattacheur: RattacheurGuide, guides: List<Guide>): Map<String, Map<String, Lien>> {
        val types = HashMap<String, HashMap<String, TypeRattachement>>()
        val nombres = HashMap<String, HashMap<String, HashSet<String>>>()
        for (guide in guides) for ((externalId, meta) in guide.canaux) {
            val lu = rattacheur.rattacherPublic(externalId, meta, guide.pays, guide.source) ?: continue
            for (cle in lu.cles) {
                val m = types.getOrPut(cle) { HashMap() }
                val actuel = m[guide.source]
                // A lower ConfianceGuide.ordre wins, and on a tie the type seen first stays.
                if (actuel == null || ConfianceGuide.ordre(lu.type) < ConfianceGuide.ordre(actuel)) m[guide.source] = lu.type
                // Ids are counted in their IdentifiantsProches.forme, or lowercased when that
                // gives null, so two guide ids with the same form count as one channel.
                nombres.getOrPut(cle) { HashMap() }
                    .getOrPut(guide.source) { HashSet() }
                    .add(IdentifiantsProches.forme(externalId) ?: externalId.lowercase())
            }
        }
        return types.mapValues { (cle, m) ->
            m.mapValues { (source, type) -> Lien(type, nombres[cle]?.get(source)?.size ?: 1) }
        }
    }

    /** Candidats absents des trois ensembles ; vide si le réglage est inactif. */
    fun calculer(
        candidats: Collection<String>,
        avecProgrammesAilleurs: Set<String>,
        suggestionsClaires: Set<String>,
        ignores: Set<String>,
        actif: Boolean,
    ): Set<String> {
        // When the setting is off, no candidate is reported at all, whatever the sets hold.
        if (!actif) return emptySet()
        return candidats.filterTo(HashSet()) {
            it !in avecProgrammesAilleurs && it !in suggestionsClaires && it !in ignores
        }
    }
}
