package com.quavolix.app.fiche

/**
 * Un bouton d'une fiche.
 *
 * - [reprendre] est vrai pour le bouton « Reprendre ».
 * - [sousTexte] ajoute une ligne facultative sous le libellé.
 * - [actif] vaut vrai par défaut.
 */
data class BoutonFiche(
    val texte: String,
    val sousTexte: String?,
    val reprendre: Boolean,
    val actif: Boolean = true,
)
