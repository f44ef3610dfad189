/*
 * Pure rules of the startup scene drawn on its 1280x720 design canvas: a slow wave for the
 * animations, the cabinets' left edges, and how many of a cabinet's 3 x 4 places a step fills.
 */
package com.quavolix.app.ui.startup

import kotlin.math.cos

object RegleSceneArmoires {
    private const val LARGEUR_SCENE = 1280f
    private const val LARGEUR_ARMOIRE = 220f
    private const val ECART = 40f
    private const val RANGEES = 3
    private const val COLONNES = 4

    /** Onde douce entre 0 et 1 ; période et décalage en ms. */
    fun onde(temps: Long, periode: Long, decalage: Long = 0L): Float {
        val phase = ((temps + decalage) % periode).toFloat() / periode
        return ((1 - cos(2 * Math.PI * phase)) / 2).toFloat()
    }

    /** Angle du bras levé du siffleur, autour de la position de repos (38°). */
    fun bras(temps: Long): Float = 38f - 30f * onde(temps, 600L)

    /** Bords gauches des armoires, la rangée centrée dans la scène. */
    fun gauches(nombre: Int): List<Float> {
        val total = nombre * LARGEUR_ARMOIRE + (nombre - 1).coerceAtLeast(0) * ECART
        val debut = (LARGEUR_SCENE - total) / 2
        return List(nombre) { debut + it * (LARGEUR_ARMOIRE + ECART) }
    }

    fun placesRemplies(fraction: Float): Int = (fraction.coerceIn(0f, 1f) * RANGEES * COLONNES).toInt()

    /** (étagère, colonne) de la place : l'étagère du bas se remplit d'abord. */
    fun place(index: Int): Pair<Int, Int> = (RANGEES - 1 - (index / COLONNES) % RANGEES) to (index % COLONNES)
}
