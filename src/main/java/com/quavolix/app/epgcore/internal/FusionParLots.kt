/*
 * Merges guide programmes for a batch of channel keys. Each source generation is read once with
 * every programme ref the batch needs. For each key, the rows of each source are then gathered,
 * replaced by an empty list when GuideVide reports them empty at that source's shifted current
 * time, and combined by FusionGuide.fusionner. The result keeps the order of the requested keys.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.epgcore.internal.FusionGuide.Entree
import com.quavolix.app.epgcore.internal.FusionGuide.Ligne
import com.quavolix.app.epgcore.internal.FusionGuide.Sortie
import com.quavolix.app.epgcore.internal.OrdreGuide.ChoixFusion

/**
 * Fusionne le guide d'un groupe de chaînes : chaque génération de source est lue une fois pour toutes
 * les clés demandées, puis les entrées de chaque clé sont combinées par [FusionGuide].
 */
internal class FusionParLots(
    private val lecteur: LecteurSources,
    private val generations: List<Pair<String, Long>>,
    private val liens: Map<String, Map<String, List<String>>>,
    private val decalages: Map<String, Long>,
    private val debut: Long,
    private val fin: Long,
    private val maintenant: Long,
    private val annule: () -> Boolean = { false },
) {
    // Counts calls to the reader. A generation with no refs to read is not counted.
    var lectures = 0
        private set

    fun fusionner(
        clesListe: List<String>,
        choix: Map<String, ChoixFusion> = emptyMap(),
    ): Map<String, List<Sortie>> {
        if (clesListe.isEmpty()) return emptyMap()
        val generationsLues = generations.map { (source, hashStream) ->
            source to lire(source, hashStream, clesListe, choix)
        }
        val resultat = LinkedHashMap<String, List<Sortie>>()
        for (cle in clesListe) {
            val entrees = generationsLues.map { (source, lues) ->
                val decalage = decalages[source] ?: 0L
                val programmes = lues[cle] ?: emptyList()
                // Emptiness is judged on the source's clock. With an offset of 3600000 ms, the
                // test uses maintenant minus 3600000.
                val actif = if (GuideVide.estVide(programmes, maintenant - decalage)) {
                    emptyList()
                } else {
                    programmes
                }
                Entree(source, decalage, actif)
            }
            resultat[cle] = FusionGuide.fusionner(entrees)
        }
        return resultat
    }

    /** Lit en une seule passe les lignes de toutes les clés pour une source, fenêtre décalée selon la source. */
    private fun lire(
        source: String,
        hashStream: Long,
        cles: List<String>,
        choix: Map<String, ChoixFusion>,
    ): Map<String, List<Ligne>> {
        val refsParCle = cles.associateWith { refsDe(source, it, choix[it]) }
        // Refs are deduplicated across keys, so a programme shared by two keys is requested once
        // and then handed back to each key that needs it.
        val refsProgramme = refsParCle.values.flatten().toSet()
        // The debut..fin window is shifted back by this offset. For example, debut 1000 with
        // offset 200 reads from 800.
        val decalage = decalages[source] ?: 0L
        val lignes = if (refsProgramme.isEmpty()) {
            emptyMap()
        } else {
            // Cancellation is checked before each read and aborts the whole merge with
            // InterruptedException.
            if (annule()) throw InterruptedException("EPG cancelled")
            lectures++
            lecteur.lire(source, hashStream, refsProgramme, debut - decalage, fin - decalage)
        }
        return refsParCle.mapValues { (_, refs) ->
            refs.flatMap { lignes[it].orEmpty() }
        }
    }

    private fun refsDe(source: String, cle: String, choix: ChoixFusion?): List<String> {
        // If the source has links, a key missing from them gets no refs at all. If the source has
        // no links, the key itself is its only mirror.
        val miroirs = liens[source]?.let { it[cle] ?: return emptyList() } ?: listOf(cle)
        return OrdreGuide.refsALire(source, miroirs, choix)
    }
}
