/*
 * Decides from an entry's id, counter and force flag whether to search for it, review it or reread
 * it. The checks run in order, so a missing id wins over forcer.
 */
package com.quavolix.app.metadata

/**
 * Ce qu'il faut faire d'une fiche choisie.
 */
internal object RegleFicheChoisie {

    enum class Demande {
        /** Pas de fiche : on la cherche. */
        CHERCHER,

        /** Le compteur n'a pas atteint le seuil : la fiche est revue. */
        REVOIR,

        /** Relecture forcée ou seuil atteint. */
        RELIRE,
    }

    /**
     * A null counter counts as 0, so with the default threshold of 2 it gives REVOIR.
     */
    fun demande(ficheId: Long?, compteur: Int?, forcer: Boolean,
                seuilDeux: Int = 2): Demande = when {
        ficheId == null -> Demande.CHERCHER
        forcer -> Demande.RELIRE
        (compteur ?: 0) < seuilDeux -> Demande.REVOIR
        else -> Demande.RELIRE
    }
}
