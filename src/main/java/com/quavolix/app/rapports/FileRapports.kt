/*
 * Keeps the pending report queue as immutable lists. ajouter returns a new list plus the number of
 * entries it dropped, and retirer returns what remains after a send. meme decides which queued
 * entry a sent report matches. The caller holds the state and passes in the clock and the map of
 * last-send times.
 */
package com.quavolix.app.rapports

/** Logique pure de la file des rapports (aucun Android) : fusion, anti-spam, bornage. */
object FileRapports {

    /** Capacité maximale de la file. */
    const val CAPACITE = 1000

    /** Délai appliqué aux infos avant leur envoi. */
    const val REGROUPEMENT_INFO_MS = 2_000L

    /** Fenêtre anti-spam : une même erreur (clé titre|code) n'est regroupée que sur cette fenêtre. */
    const val FENETRE_GROUPE_MS = 10 * 60_000L

    /** Rapports envoyés par appel du service. */
    const val PAR_ENVOI = 20

    /** Résultat d'un ajout : la nouvelle file et le nombre de rapports jetés au bornage. */
    class Ajout(val file: List<Rapport>, val jetes: Int)

    /**
     * Ajoute [nouveau] à [file], groupe selon l'ancienneté, puis borne la capacité.
     * - INFO : retardée de [REGROUPEMENT_INFO_MS].
     * - ERREUR : anti-spam par clé — regroupée à la dernière erreur récente de même clé, ou
     *   retardée jusqu'à la fin de la fenêtre si envoyée depuis moins de [FENETRE_GROUPE_MS].
     * - PLANTAGE : conservé tel quel.
     */
    fun ajouter(
        file: List<Rapport>,
        nouveau: Rapport,
        envoyes: Map<String, Long>,
        maintenant: Long,
    ): Ajout {
        /**
         * Each INFO is appended on its own with its send time set 2 s after its own instant; INFO
         * entries are never merged here.
         */
        if (nouveau.type == TypeRapport.INFO) {
            val regroupe = nouveau.copy(pasAvantMs = nouveau.instantMs + REGROUPEMENT_INFO_MS)
            return limiter(file + regroupe)
        }
        if (nouveau.type == TypeRapport.PLANTAGE) {
            return limiter(file + nouveau)
        }
        // Autres types : regroupement par clé sur la fenêtre anti-spam.
        val index = file.indexOfLast {
            it.type == TypeRapport.ERREUR &&
                it.cle == nouveau.cle &&
                (maintenant - it.instantMs) < FENETRE_GROUPE_MS
        }
        val nouvelle = file.toMutableList()
        if (index >= 0) {
            val ancien = nouvelle[index]
            // The merged entry keeps its older instantMs and id, and only the counts add up; for
            // example, 2 and 1 give 3.
            nouvelle[index] = ancien.copy(nombre = nouveau.nombre + ancien.nombre)
        } else {
            // With no queued match, the last-send map decides. If the report was sent at 0 and it
            // is now 4 min, pasAvantMs becomes 10 min. If it was sent 12 min ago or never sent,
            // the report is added unchanged.
            val dernierEnvoi = envoyes[nouveau.cle]
            nouvelle.add(
                if (dernierEnvoi != null && maintenant - dernierEnvoi < FENETRE_GROUPE_MS) {
                    // déjà envoyée récemment : retardée jusqu'à la fin de la fenêtre
                    nouveau.copy(pasAvantMs = dernierEnvoi + FENETRE_GROUPE_MS)
                } else {
                    nouveau
                }
            )
        }
        return limiter(nouvelle)
    }

    /**
     * Retire de [file] (par identité de rapport) les entrées couvertes par [envoyes], en
     * réduisant leur compteur du nombre envoyé.
     */
    fun retirer(file: List<Rapport>, envoyes: List<Rapport>): List<Rapport> {
        val nouvelle = mutableListOf<Rapport>()
        for (carte in file) {
            val envoye = envoyes.firstOrNull { meme(it, carte) }
            val a_garder = when {
                envoye == null -> carte
                // Queued 5 and sent 3 leaves 2. The fresh id stops the id of the copy already sent
                // from matching this remainder.
                carte.nombre > envoye.nombre ->
                    // Garde le reste non envoyé, sous un nouvel id s'il en avait un.
                    carte.copy(
                        nombre = carte.nombre - envoye.nombre,
                        id = if (carte.id.isNotEmpty()) Rapport.nouvelId() else "",
                    )
                else -> null // couvert entièrement
            }
            if (a_garder != null) nouvelle.add(a_garder)
        }
        return nouvelle
    }

    /** Deux rapports correspondent : par identifiant si renseigné, sinon par clé, instant et type. */
    fun meme(a: Rapport, b: Rapport): Boolean =
        if (a.id.isNotEmpty() && b.id.isNotEmpty()) {
            a.id == b.id
        } else {
            // Reached when either id is empty, so a report with no id can still match one that has
            // an id through these three fields.
            a.cle == b.cle && a.instantMs == b.instantMs && a.type == b.type
        }

    /** Borne la file à [CAPACITE] : jette la plus ancienne info, sinon erreur, sinon le premier rapport. */
    private fun limiter(file: List<Rapport>): Ajout {
        var liste = file
        var jetes = 0
        // Removes one entry per pass. With 1001 entries and the first INFO at index 3, index 3 is
        // removed and jetes becomes 1. PLANTAGE entries go only when no INFO or ERREUR is left.
        while (liste.size > CAPACITE) {
            val index = liste.indexOfFirst { it.type == TypeRapport.INFO }
                .takeIf { it >= 0 }
                ?: liste.indexOfFirst { it.type == TypeRapport.ERREUR }.takeIf { it >= 0 }
                ?: 0
            liste = liste.toMutableList().apply { removeAt(index) }
            jetes++
        }
        return Ajout(liste, jetes)
    }
}
