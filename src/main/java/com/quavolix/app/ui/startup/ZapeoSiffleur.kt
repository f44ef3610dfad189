/*
 * Draws the animated mascot in fixed local coordinates centred on x = 60, and takes every
 * animation phase from temps. dessiner paints from back to front: the shadow, then the legs, then
 * one translated body group that holds the antennas, arms, shell, visor, button and cheeks. The
 * two paints, the rectangle and the path are shared objects, so each step sets colour, width or
 * bounds right before it draws. lit adds contour strokes and changes the shadow and antenna
 * colours.
 */
package com.quavolix.app.ui.startup

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.quavolix.app.ui.scene.PoseMascotte

/**
 * Mascotte Zapeo dessinée sur le canevas : ombre, jambes animées, antennes, bras
 * (le droit animé si armLifted, sinon incliné), corps, visière aux yeux qui
 * clignent, bouton qui pulse et joues.
 */
object ZapeoSiffleur {

    /**
     * x is the leg's left edge, pied is the centre of its foot, and decalage is the phase offset
     * handed to RegleSceneArmoires.onde.
     */
    data class Jambe(val x: Float, val pied: Float, val couleur: Int, val decalage: Long)

    private const val NUIT = -14804149 // 0xFF1E1B4B : visière, pupilles
    private const val BLANC = -460036 // 0xFFF8FAFC
    private const val ROSE = -757066 // 0xFFF472B6
    private const val BLEU = -10443270 // 0xFF60A5FA
    private const val GRIS = -1906448 // 0xFFE2E8F0
    private const val CONTOUR = -3550754 // 0xFFC9D1DE

    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trait =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    private val bounds = RectF()
    private val path = Path()

    fun dessiner(canvas: Canvas, temps: Long, armLifted: Boolean, lit: Boolean) {
        val sautillement = RegleSceneArmoires.onde(temps, 500L)

        // Ombre au sol : se contracte quand le zapeo saute.
        val reduction = 1f - 0.14f * sautillement
        // Example: at sautillement 1, reduction is 0.86 and the half-width is 44.72, so the oval
        // spans x 15.28 to 104.72 instead of 8 to 112.
        bounds.set(60f - 52f * reduction, 133f, 60f + 52f * reduction, 147f)
        plein.color = if (lit) 0x29141A2A else 0x80000000.toInt()
        canvas.drawOval(bounds, plein)

        // Jambes : chacune oscille avec son propre décalage.
        listOf(
            Jambe(38f, 40f, ROSE, 0L),
            Jambe(73f, 80f, BLEU, 250L),
        ).forEach { jambe ->
            canvas.save()
            val soulevement = RegleSceneArmoires.onde(temps, 500L, jambe.decalage)
            canvas.translate(0f, -4f * soulevement)
            // The leg spans x to x + 9 and y 96 to 118; the foot oval, centred on pied, overlaps
            // the leg's bottom from y 115.
            boite(canvas, jambe.x, 96f, jambe.x + 9f, 118f, 4.5f, GRIS, lit)
            bounds.set(jambe.pied - 9f, 115f, jambe.pied + 9f, 125f)
            plein.color = jambe.couleur
            canvas.drawOval(bounds, plein)
            canvas.restore()
        }

        // Corps, sautillant dans son ensemble.
        canvas.save()
        // This save stays open until the final restore, so everything up to the cheeks rises with
        // the body while the shadow and legs stay put.
        canvas.translate(0f, -5f * RegleSceneArmoires.onde(temps, 500L))

        // Antennes : oscillent légèrement au rythme du saut.
        canvas.save()
        // The rotation about (60, 30) runs from -6 degrees at onde 0 to +6 at onde 1, and both
        // antennas share it.
        canvas.rotate(-6f + 12f * RegleSceneArmoires.onde(temps, 500L), 60f, 30f)
        trait.strokeWidth = 4f
        trait.color = if (lit) CONTOUR else GRIS
        canvas.drawLine(48f, 30f, 36f, 8f, trait)
        canvas.drawLine(72f, 30f, 84f, 8f, trait)
        plein.color = ROSE
        canvas.drawCircle(36f, 8f, 5f, plein)
        plein.color = BLEU
        canvas.drawCircle(84f, 8f, 5f, plein)
        canvas.restore()

        // Bras gauche fixe ; bras droit animé si armLifted, sinon incliné.
        bras(canvas, floatArrayOf(16f, 70f, 6f, 56f, 4f, 44f), lit)
        canvas.save()
        // The pivot (104, 70) is the first point of the right arm, so the arm swings about its
        // shoulder.
        canvas.rotate(
            if (armLifted) RegleSceneArmoires.bras(temps) else 38f,
            104f,
            70f,
        )
        bras(canvas, floatArrayOf(104f, 70f, 116f, 56f, 119f, 42f), lit)
        // The arms are drawn before the shell so that its rectangle covers their shoulder ends.
        canvas.restore()

        // Coque.
        boite(canvas, 14f, 28f, 106f, 98f, 18f, BLANC, lit)

        // Visière : fond nuit arrondi + yeux qui clignent.
        bounds.set(24f, 38f, 96f, 84f)
        plein.color = NUIT
        canvas.drawRoundRect(bounds, 11f, 11f, plein)
        canvas.save()
        // Squashes the eyes and pupils vertically about y = 55; the visor background was drawn
        // before save and is not scaled.
        canvas.scale(1f, PoseMascotte.clignement(temps), 60f, 55f)
        plein.color = BLANC
        canvas.drawCircle(48f, 55f, 6f, plein)
        canvas.drawCircle(72f, 55f, 6f, plein)
        plein.color = NUIT
        canvas.drawCircle(49f, 53f, 3f, plein)
        canvas.drawCircle(73f, 53f, 3f, plein)
        canvas.restore()

        // Bouton qui pulse, puis les joues.
        val vibration = RegleSceneArmoires.onde(temps, 900L)
        canvas.save()
        // Example: vibration 0 gives 0.85 and vibration 1 gives 1.10, scaled about the button
        // centre.
        val petitBat = 0.85f + 0.25f * vibration
        canvas.scale(petitBat, petitBat, 60f, 71f)
        plein.color = ROSE
        canvas.drawCircle(60f, 71f, 3.6f, plein)
        plein.color = NUIT
        canvas.drawCircle(60f, 71f, 1.5f, plein)
        canvas.restore()
        plein.color = ROSE
        // The cheeks use alpha 178, and alpha goes back to 255 right after on the shared paint.
        plein.alpha = 178
        canvas.drawCircle(38f, 67f, 3.5f, plein)
        canvas.drawCircle(82f, 67f, 3.5f, plein)
        plein.alpha = 255

        canvas.restore()
    }

    private fun bras(canvas: Canvas, fs: FloatArray, lit: Boolean) {
        // When lit, an 8.5-wide contour stroke under the 6-wide white one leaves a 1.25 rim on
        // each side.
        if (lit) ligne(canvas, fs, 8.5f, CONTOUR)
        ligne(canvas, fs, 6f, BLANC)
    }

    private fun ligne(canvas: Canvas, fs: FloatArray, epaisseur: Float, couleur: Int) {
        path.reset()
        path.moveTo(fs[0], fs[1])
        var i = 2
        // Values are x, y pairs: the first pair starts the path and each later pair adds a
        // segment, and a trailing odd value is ignored; six values give three points.
        while (i + 1 < fs.size) {
            path.lineTo(fs[i], fs[i + 1])
            i += 2
        }
        trait.strokeWidth = epaisseur
        trait.color = couleur
        canvas.drawPath(path, trait)
    }

    private fun boite(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, rx: Float, couleur: Int, lit: Boolean) {
        bounds.set(l, t, r, b)
        plein.color = couleur
        canvas.drawRoundRect(bounds, rx, rx, plein)
        // When lit, a 1.6-wide contour outline is stroked over the same rounded bounds.
        if (lit) {
            trait.strokeWidth = 1.6f
            trait.color = CONTOUR
            canvas.drawRoundRect(bounds, rx, rx, trait)
        }
    }
}
