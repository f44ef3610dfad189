/*
 * Pure integer helpers that turn item counts and positions into row counts, offsets and
 * corrections for the TV grids.
 */
package com.quavolix.app.ui.tv

/**
 * Calculs d'alignement des grilles de l'accueil TV.
 *
 * Logique pure (aucun objet Android).
 *
 * - [nombreDeLignes] : [total] divisé par [taille], arrondi ; jamais moins que
 *   le plancher [lignesMini].
 * - [decalageGrille] : écart entre deux positions, borné à ±maxDecalage.
 * - [correction] : correction d'une position négative, ramenée d'une rangée
 *   quand elle dépasse la moitié de celle-ci.
 */
object AlignementListe {

    /**
     * Math.round rounds halves up, so total 10 with taille 4 gives 2.5, then 3; a non-positive
     * taille returns the floor without dividing.
     */
    fun nombreDeLignes(total: Int, taille: Int, lignesMini: Int = 3): Int {
        if (taille <= 0) return lignesMini
        return maxOf(Math.round(total.toFloat() / taille), lignesMini)
    }

    fun decalageGrille(paletteIndex: Int, vraieGrille: Int, maxDecalage: Int): Int =
        (paletteIndex - vraieGrille).coerceIn(-maxDecalage, maxDecalage)

    /** Pas entier : [total] divisé par [nombre], ou [total] si [nombre] n'est pas positif. */
    fun pasExact(total: Int, nombre: Int): Int =
        if (nombre <= 0) total else total / nombre

    /**
     * -lignes / 2 truncates toward zero: with lignes 6, position -4 becomes 2, -2 stays -2, and
     * any non-negative position gives 0.
     */
    fun correction(position: Int, lignes: Int): Int =
        if (position >= 0 || lignes <= 0) 0
        else if (position < -lignes / 2) position + lignes else position
}
