/*
 * Pure rules of the film and series lists: which category opens first, and where Back from the
 * grid goes.
 */
package com.quavolix.app.ui.catalogue

object RegleListeCatalogue {

    /** Où mène Retour depuis la grille. */
    enum class Retour { PREMIER_TITRE, SELECTEUR }

    /**
     * La liste à ouvrir : la liste directe d'une recherche d'abord, puis les nouveautés d'une
     * première visite, puis la liste mémorisée si le contrôle parental ne la cache pas ; null
     * laisse la première liste.
     */
    fun categorieAOuvrir(directe: String?, nouveautes: String?, memorisee: String?, memoriseeVerrouillee: Boolean): String? =
        directe ?: nouveautes ?: memorisee?.takeUnless { memoriseeVerrouillee }

    /** Retour depuis un titre plus loin que le premier ramène au premier ; depuis le premier, au sélecteur. */
    fun retourDepuisGrille(index: Int): Retour = if (index > 0) Retour.PREMIER_TITRE else Retour.SELECTEUR
}
