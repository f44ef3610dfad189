/*
 * Twinkling four-point stars drawn by the animated scenes in their design space: each star grows
 * and shrinks on a 1.6 s cycle, shifted by its own offset.
 */
package com.quavolix.app.ui.menage

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

object Etoiles {

    /** Une étoile : centre, taille, couleur et décalage de son scintillement. */
    data class Etoile(val x: Float, val y: Float, val taille: Float, val couleur: Int, val decalageMs: Long)

    private const val CYCLE_MS = 1600L
    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    private val chemin = Path()

    fun dessiner(canvas: Canvas, temps: Long, etoiles: List<Etoile>) {
        for (etoile in etoiles) {
            val eclat = 0.55f + 0.45f * Mouvements.doux(
                1f - kotlin.math.abs(2f * Mouvements.cycle(temps, CYCLE_MS, etoile.decalageMs) - 1f))
            val r = etoile.taille / 2f * eclat
            val c = r * 0.28f
            chemin.reset()
            chemin.moveTo(etoile.x, etoile.y - r)
            chemin.lineTo(etoile.x + c, etoile.y - c)
            chemin.lineTo(etoile.x + r, etoile.y)
            chemin.lineTo(etoile.x + c, etoile.y + c)
            chemin.lineTo(etoile.x, etoile.y + r)
            chemin.lineTo(etoile.x - c, etoile.y + c)
            chemin.lineTo(etoile.x - r, etoile.y)
            chemin.lineTo(etoile.x - c, etoile.y - c)
            chemin.close()
            plein.color = etoile.couleur
            plein.alpha = (255 * eclat).toInt().coerceIn(0, 255)
            canvas.drawPath(chemin, plein)
        }
    }
}
