/*
 * Pure rules of the startup scene drawn on its 1280x720 design canvas: a slow wave for the
 * animations, the cabinets' left edges, how many of a cabinet's 3 x 4 places a step fills, which
 * cabinet Zapeo stands at, and the paths of the objects he throws and of his music notes.
 */
package com.quavolix.app.ui.startup

import com.quavolix.app.ui.startup.StartupMaintenancePage.RingState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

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

    /** A moving piece relative to Zapeo: offset, turn, size and opacity (0 hides it). */
    class Vol(val dx: Float, val dy: Float, val rotation: Float, val echelle: Float, val opacite: Float)

    /** The cabinet aimed at: the running step, else the first one still waiting, else the last. */
    fun cible(etats: List<RingState>): Int {
        val enCours = etats.indexOf(RingState.RUNNING)
        if (enCours >= 0) return enCours
        val attente = etats.indexOf(RingState.WAITING)
        return if (attente >= 0) attente else etats.lastIndex
    }

    /** Centre x of the cabinet at index; the scene's centre when there is none. */
    fun centre(nombre: Int, index: Int): Float =
        gauches(nombre).getOrNull(index)?.plus(LARGEUR_ARMOIRE / 2) ?: LARGEUR_SCENE / 2

    /** Objects fly while a step runs. */
    fun lance(etats: List<RingState>): Boolean = RingState.RUNNING in etats

    /** Object i of three thrown in an arc toward the cabinet, one every 500 ms. */
    fun vol(i: Int, temps: Long): Vol {
        val p = ((temps + i * 500L) % 1500L) / 1500f
        return Vol(20f * p, -140f * sin(PI * p).toFloat() - 40f * p, 360f * p, 1f - 0.4f * p, if (p < 0.8f) 1f else (1f - p) / 0.2f)
    }

    /** Note i of two rising and swaying above Zapeo, fading as it goes. */
    fun note(i: Int, temps: Long): Vol {
        val p = ((temps + i * 900L) % 1800L) / 1800f
        val balance = sin(2 * PI * p).toFloat()
        return Vol(i * 16f + 8f * balance, -70f * p, 12f * balance, 1f, 1f - p)
    }
}
