/*
 * Draws an animated mascot with two legs, antennae and a broom onto a Canvas, in a fixed local
 * space about 160 by 125 units, driven only by a timestamp. dessiner picks one of two poses. In
 * the working pose the upper body sways and bobs, the broom swings in the right hand and the mouth
 * sings. In the finished pose the whole figure hops, one arm is raised and the broom is optional.
 * Every helper shares the singleton's mutable Paint, RectF and Path, so each sets its own colour
 * and stroke width before drawing, and overlapping calls would overwrite each other's settings.
 * Draw order sets the layering: legs first, then arms and broom, then body and face on top.
 */
package com.quavolix.app.ui.menage

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import com.quavolix.app.ui.marvin.CouleursLogo
import com.quavolix.app.ui.scene.PoseMascotte
import com.quavolix.app.ui.startup.RegleSceneArmoires

/**
 * Zapeo version ménage : deux jambes, antennes, postures canvas seules,
 * armé d'un balai.
 *
 * Le balai : manche gris, brosse aux couleurs de l'arc-en-ciel du logo.
 */
object ZapeoBalai {

    /**
     * A leg's x position, the centre x of its foot, the foot colour, and a value passed to
     * RegleSceneArmoires.onde; the two legs get different values so they do not bob together.
     */
    data class Jambe(val x: Float, val pied: Float, val couleur: Int, val decalage: Long)

    /** Poil du balai : traits d'encre sur une brosse d'arc-en-ciel. */
    private val POIL = Color.argb(90, 18, 21, 43)
    /**
     * The hex literals exceed Int.MAX_VALUE and are Long, so toInt() is needed to get the signed
     * ARGB Int that Paint expects.
     */
    private const val BLANC = 0xFFF8FAFC.toInt()
    private const val GRIS = 0xFFE2E8F0.toInt()
    private const val BLEU = 0xFF60A5FA.toInt()
    private const val ROSE = 0xFFF472B6.toInt()
    private const val NUIT = 0xFF1E1B4B.toInt()
    private const val CONTOUR = 0xFFC9D1DE.toInt()

    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared stroke paint whose width and colour every caller overwrites before use.
     */
    private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val brosse = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient spans x from -19 to 19, the brush's full width in broom-local units, so the
        // rainbow runs edge to edge. The null positions spread the colours evenly.
        shader = LinearGradient(-19f, 0f, 19f, 0f, CouleursLogo.ARC_EN_CIEL, null, Shader.TileMode.CLAMP)
    }
    /**
     * Scratch objects reused on every frame so drawing allocates nothing.
     */
    private val rectangle = RectF()
    private val chemin = Path()

    /**
     * @param fini le ménage est terminé
     * @param avecBalai tient-il son balai (pris en compte une fois le ménage terminé)
     * @param contour trace le contour des formes
     */
    fun dessiner(
        canvas: Canvas,
        temps: Long,
        fini: Boolean,
        avecBalai: Boolean,
        contour: Boolean,
    ) {
        if (fini) dessinerFini(canvas, temps, avecBalai, contour)
        else dessinerEnCours(canvas, temps, contour)
    }

    private fun dessinerEnCours(canvas: Canvas, t: Long, contour: Boolean) {
        jambes(canvas, t, debout = true, contour)

        canvas.save()
        // The sway pivots on (60, 125), foot level, so the body leans from the ground. The legs
        // are drawn before this save, so they only get their own bob. For onde values 0 and 1 the
        // angle is -3° and +3°.
        canvas.rotate(RegleSceneArmoires.onde(t, 1_200) * 6f - 3f, 60f, 125f)
        canvas.translate(0f, RegleSceneArmoires.onde(t, 500) * -5f)

        antennes(canvas, t, contour)

        // Bras libre.
        bras(canvas, floatArrayOf(16f, 70f, 2f, 80f, 14f, 90f), contour)

        // Le balai oscille autour de la main droite.
        canvas.save()
        canvas.rotate(RegleSceneArmoires.onde(t, 1_200) * 13f - 7f, 122f, 53f)
        canvas.translate(158f, 98f)
        canvas.rotate(-38f)
        dessinerBalai(canvas)
        canvas.restore()

        // Drawn after the broom so the hand covers the handle.
        bras(canvas, floatArrayOf(104f, 70f, 116f, 60f, 122f, 53f), contour)

        // Drawn after both arms so the shoulder ends are hidden under the body.
        corps(canvas, contour)
        yeux(canvas, t)
        boucheQuiChante(canvas, t)
        joues(canvas)

        canvas.restore()
    }

    private fun dessinerFini(canvas: Canvas, t: Long, avecBalai: Boolean, contour: Boolean) {
        canvas.save()
        // The legs are inside this save, so the whole figure hops as one.
        canvas.translate(0f, RegleSceneArmoires.onde(t, 600) * -14f)

        jambes(canvas, t, debout = false, contour)
        antennes(canvas, t, contour)

        // Bras gauche levé.
        bras(canvas, floatArrayOf(16f, 70f, 4f, 50f, 0f, 32f), contour)

        // With the origin at (130, 100) and a 6° tilt, the handle top lands near (138.4, 20.4). At
        // y = 58 the handle is at x ≈ 134.4, which matches the hand point (134, 58) of the arm
        // below.
        if (avecBalai) {
            canvas.save()
            canvas.translate(130f, 100f)
            canvas.rotate(6f)
            dessinerBalai(canvas)
            canvas.restore()
        }
        bras(canvas, if (avecBalai) floatArrayOf(104f, 70f, 120f, 64f, 134f, 58f)
        else floatArrayOf(104f, 70f, 116f, 50f, 120f, 32f), contour)

        corps(canvas, contour)
        yeux(canvas, t)
        sourire(canvas)
        joues(canvas)

        canvas.restore()
    }

    /** Le balai : manche gris, brosse d'arc-en-ciel, poils d'encre. */
    private fun dessinerBalai(canvas: Canvas) {
        trait.strokeWidth = 6f
        trait.color = CouleursLogo.GRIS_CLAIR
        // The handle ends at the local origin, where the brush starts; callers position the broom
        // through that point.
        canvas.drawLine(0f, -80f, 0f, 0f, trait)

        // La brosse : trapèze aux couleurs de l'arc-en-ciel.
        chemin.reset()
        chemin.moveTo(-7f, 5f)
        chemin.lineTo(7f, 5f)
        chemin.lineTo(19f, 34f)
        // The curved lower edge bulges to y = 37.5 at its middle (0.25·34 + 0.5·41 + 0.25·34).
        chemin.quadTo(0f, 41f, -19f, 34f)
        chemin.close()
        canvas.drawPath(chemin, brosse)

        // Traits d'encre bas et une virole jaune qui tient tout ce joli monde.
        trait.strokeWidth = 1.4f
        trait.color = POIL
        for (i in 0 until 5) {
            val x = -15f + i * 7.5f
            // The strokes fan out from top x -6…6 at y 9 to bottom x -15…15 at y 33; for example,
            // i = 4 gives (6, 9) to (15, 33).
            canvas.drawLine(-6f + i * 3f, 9f, x, 33f, trait)
        }
        // Spans y -3 to 6, covering the handle end at 0 and the brush top at 5, and is drawn last
        // so it sits on both.
        rectangle.set(-9f, -3f, 9f, 6f)
        plein.color = CouleursLogo.JAUNE
        canvas.drawRoundRect(rectangle, 3.5f, 3.5f, plein)
    }

    private fun antennes(canvas: Canvas, t: Long, contour: Boolean) {
        canvas.save()
        // Pivots on (60, 30), midway between the two antenna bases at x 48 and 72.
        canvas.rotate(RegleSceneArmoires.onde(t, 500) * 12f - 6f, 60f, 30f)
        trait.strokeWidth = 4f
        trait.color = if (contour) CONTOUR else GRIS
        canvas.drawLine(48f, 30f, 36f, 8f, trait)
        canvas.drawLine(72f, 30f, 84f, 8f, trait)
        plein.color = ROSE
        canvas.drawCircle(36f, 8f, 5f, plein)
        plein.color = BLEU
        canvas.drawCircle(84f, 8f, 5f, plein)
        canvas.restore()
    }

    /**
     * Bouche qui chante : un ovale déformé d'une pose à l'autre de CHANT_X / CHANT_Y,
     * sur un cycle de 900 ms.
     */
    private fun boucheQuiChante(canvas: Canvas, t: Long) {
        val cycle = 900L
        // Kotlin's mod keeps the result non-negative even for negative t. The phase runs from 0 to
        // 4 across the cycle; t = 500 gives 2.22, so i = 2 and the eased fraction is 0.22.
        val phase = t.mod(cycle) / cycle.toFloat() * 4f
        // The clamp keeps i + 1 a valid index. The last pose equals the first, so the cycle loops
        // with no jump.
        val i = phase.toInt().coerceIn(0, CHANT_X.size - 2)
        val f = Mouvements.doux(phase - i)
        val x = CHANT_X[i] + (CHANT_X[i + 1] - CHANT_X[i]) * f
        val y = CHANT_Y[i] + (CHANT_Y[i + 1] - CHANT_Y[i]) * f

        canvas.save()
        // Scales about (60, 71), the oval's centre, so the mouth changes shape in place.
        canvas.scale(x, y, 60f, 71f)
        rectangle.set(54f, 66.5f, 66f, 75.5f)
        plein.color = ROSE
        canvas.drawOval(rectangle, plein)
        canvas.restore()
    }

    private val CHANT_X = floatArrayOf(1f, 0.8f, 1.1f, 0.85f, 1f)
    private val CHANT_Y = floatArrayOf(0.55f, 1.1f, 0.75f, 1.05f, 0.55f)

    private fun yeux(canvas: Canvas, t: Long) {
        canvas.save()
        // The blink squashes both eyes vertically about their shared line y = 55.
        canvas.scale(1f, PoseMascotte.clignement(t), 60f, 55f)
        plein.color = BLANC
        canvas.drawCircle(48f, 55f, 6f, plein)
        canvas.drawCircle(72f, 55f, 6f, plein)
        plein.color = NUIT
        canvas.drawCircle(49f, 53f, 3f, plein)
        canvas.drawCircle(73f, 53f, 3f, plein)
        canvas.restore()
    }

    private fun joues(canvas: Canvas) {
        plein.color = ROSE
        // Set after color, because setting color also resets alpha. It is restored to 255 so later
        // fills are not translucent.
        plein.alpha = 178
        canvas.drawCircle(38f, 67f, 3.5f, plein)
        canvas.drawCircle(82f, 67f, 3.5f, plein)
        plein.alpha = 255
    }

    private fun sourire(canvas: Canvas) {
        chemin.reset()
        chemin.moveTo(52f, 69f)
        chemin.quadTo(60f, 78f, 68f, 69f)
        trait.strokeWidth = 4f
        trait.color = ROSE
        canvas.drawPath(chemin, trait)
    }

    private fun corps(canvas: Canvas, contour: Boolean) {
        boite(canvas, 14f, 28f, 106f, 98f, 18f, BLANC, contour)
        rectangle.set(24f, 38f, 96f, 84f)
        plein.color = NUIT
        canvas.drawRoundRect(rectangle, 11f, 11f, plein)
    }

    private fun jambes(canvas: Canvas, t: Long, debout: Boolean, contour: Boolean) {
        // Les jambes de Zapeo : un pied de chaque couleur.
        val jambes = arrayOf(Jambe(38f, 40f, ROSE, 0), Jambe(73f, 80f, BLEU, 250))
        jambes.forEach { (x, pied, couleur, decalage) ->
            canvas.save()
            // Only the standing legs bob; in the finished pose the hop already moves them.
            if (debout) canvas.translate(0f, RegleSceneArmoires.onde(t, 500, decalage) * -4f)
            boite(canvas, x, 96f, x + 9f, 118f, 4.5f, GRIS, contour)
            // The foot centres sit 2.5 units outside the leg centres (40 vs 42.5 and 80 vs 77.5),
            // so the feet point outward.
            rectangle.set(pied - 9f, 115f, pied + 9f, 125f)
            plein.color = couleur
            canvas.drawOval(rectangle, plein)
            canvas.restore()
        }
    }

    private fun bras(canvas: Canvas, points: FloatArray, contour: Boolean) {
        // The 10-unit outline goes under the 6-unit white stroke, leaving a 2-unit rim on each
        // side.
        if (contour) ligne(canvas, points, 10f, CONTOUR)
        ligne(canvas, points, 6f, BLANC)
    }

    private fun ligne(canvas: Canvas, points: FloatArray, epaisseur: Float, couleur: Int) {
        chemin.reset()
        chemin.moveTo(points[0], points[1])
        var i = 2
        // Coordinates are read in pairs; a trailing odd value is ignored, and at least two values
        // are required.
        while (i + 1 < points.size) {
            chemin.lineTo(points[i], points[i + 1])
            i += 2
        }
        trait.strokeWidth = epaisseur
        trait.color = couleur
        canvas.drawPath(chemin, trait)
    }

    private fun boite(
        canvas: Canvas,
        gauche: Float,
        haut: Float,
        droite: Float,
        bas: Float,
        rayon: Float,
        couleur: Int,
        contour: Boolean,
    ) {
        rectangle.set(gauche, haut, droite, bas)
        plein.color = couleur
        canvas.drawRoundRect(rectangle, rayon, rayon, plein)
        // The 1.6-unit outline is stroked over the fill with the same corner radius.
        if (contour) {
            trait.strokeWidth = 1.6f
            trait.color = CONTOUR
            canvas.drawRoundRect(rectangle, rayon, rayon, trait)
        }
    }
}
