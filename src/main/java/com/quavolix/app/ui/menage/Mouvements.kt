/*
 * Timing curves shared by the animated scenes (cleaning, guide update): a cycle phase computed from
 * elapsed time, and easings that turn a phase into a position or an opacity.
 */
package com.quavolix.app.ui.menage

import kotlin.math.PI
import kotlin.math.sin

object Mouvements {

    /** Phase 0..1 of a cycle of [dureeMs], shifted by [decalageMs]. */
    fun cycle(temps: Long, dureeMs: Long, decalageMs: Long): Float =
        (temps - decalageMs).mod(dureeMs) / dureeMs.toFloat()

    /** Entrée et sortie adoucies (0 → 1). */
    fun doux(x: Float): Float = x * x * (3f - 2f * x)

    /** Départ rapide qui ralentit à l'arrivée. */
    fun sortie(x: Float): Float = 1f - (1f - x) * (1f - x) * (1f - x)

    /** Apparaît de 0 à [entree], puis s'efface jusqu'à [fin] ; 0 ensuite. */
    fun apparaitPuisSefface(phase: Float, entree: Float, fin: Float): Float = when {
        phase <= 0f || phase >= fin -> 0f
        phase < entree -> phase / entree
        else -> 1f - (phase - entree) / (fin - entree)
    }

    /** Pulsation d'une case de grille : de 0,35 à 1 et retour sur le cycle. */
    fun caseGrille(phase: Float): Float = 0.35f + 0.65f * sin(PI.toFloat() * phase)
}
