/*
 * Pure functions that turn a centre rank and a poster count into the window of carried ranks and
 * into the pose of each poster. AnneauAffiches feeds each pose straight into a view's translation,
 * tilt, scale, alpha and elevation.
 */
package com.quavolix.app.ui.looping

import kotlin.math.abs
import kotlin.math.sign

/**
 * Maths pures de l'anneau d'affiches : fenêtre de rangs portés et pose de
 * chaque affiche selon son écart au centre.
 */
object RegleAnneau {

    /** Sens appliqué à l'angle de rotation. */
    const val SENS = -1.0f

    /** Demi-fenêtre : les affiches visibles valent 2×DEMI_FENETRE+1. */
    const val DEMI_FENETRE = 6

    /** Nombre maximal d'affiches gardées en réserve pour le recyclage. */
    const val MAX_AFFICHES = 2 * DEMI_FENETRE + 1

    /** Saut d'une "page" de 6 affiches. */
    const val SAUT_DE_PAGE = DEMI_FENETRE

    // Géométrie (angle, échelle, décalage en largeurs-centré, opacité)
    // indexée par décalage absolu 0..DEMI_FENETRE.
    private val ANGLES = floatArrayOf(0f, 38f, 55f, 66f, 74f, 78f, 80f)
    /**
     * Index i holds the look at i ranks from the centre; the seven entries per table match
     * 0..DEMI_FENETRE, which pose never exceeds.
     */
    private val ECHELLES = floatArrayOf(1.00f, 0.66f, 0.52f, 0.42f, 0.34f, 0.28f, 0.24f)
    private val DECALAGES = floatArrayOf(0f, 1.02f, 1.90f, 2.68f, 3.38f, 3.95f, 4.40f)
    private val OPACITES = floatArrayOf(1f, 1f, 0.95f, 0.80f, 0.60f, 0.40f, 0.22f)

    data class Pose(
        val decalage: Float,
        val rotation: Float,
        val echelle: Float,
        val opacite: Float,
        val profondeur: Float,
    )

    /** Rang clampé à la bibliothèque. */
    fun borner(rang: Int, nombre: Int): Int =
        if (nombre <= 0) 0 else rang.coerceIn(0, nombre - 1)

    /** Plage de rangs à porter autour du centre, bornée par la bibliothèque. */
    fun fenetre(centre: Int, nombre: Int): IntRange {
        // Example: centre 2 of 5 posters gives 0..4; an empty library gives an empty range.
        if (nombre <= 0) return IntRange.EMPTY
        val min = (centre - DEMI_FENETRE).coerceAtLeast(0)
        val max = (centre + DEMI_FENETRE).coerceAtMost(nombre - 1)
        return min..max
    }

    /**
     * Pose d'une affiche selon son écart au centre. Négatif = côté gauche.
     * [SENS] oriente l'angle de rotation.
     */
    fun pose(ecart: Int, largeur: Float): Pose {
        // Example: ecart -2 with width 300 gives decalage -570, rotation 55, scale 0.52, opacity
        // 0.95 and depth 5; ecart 0 has sign 0, so no offset or tilt.
        val absolu = abs(ecart).coerceAtMost(DEMI_FENETRE)
        val signe = sign(ecart.toFloat())
        return Pose(
            decalage = DECALAGES[absolu] * signe * largeur,
            rotation = signe * ANGLES[absolu] * SENS,
            echelle = ECHELLES[absolu],
            opacite = OPACITES[absolu],
            profondeur = (DEMI_FENETRE + 1 - absolu).toFloat(),
        )
    }
}
