/*
 * Draws an animated cleaning scene in a fixed 1280×720 design space that is scaled uniformly and
 * centred in the view. Once the view is attached, a per-frame runnable invalidates it while it is
 * shown. onDraw computes every position from the time elapsed since construction, so the animation
 * stays continuous even when frames are skipped. Setting fini moves the character and its shadow
 * 90 units right, stops drawing debris and dust, and swaps the star set.
 */
package com.quavolix.app.ui.menage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

import com.quavolix.app.ui.marvin.CouleursLogo
import com.quavolix.app.ui.startup.RegleSceneArmoires

/**
 * La scène « ménage » : Zapeo balaie, des débris et de la poussière s'envolent,
 * puis, une fois fini, il se tient parmi des étoiles.
 */
class SceneMenageVue(
    context: Context,
    private val clair: Boolean
) : View(context) {

    /**
     * Shared time base: every cycle phase is computed from this instant, so frame timing has no
     * effect on the motion.
     */
    private val origine = SystemClock.uptimeMillis()
    /**
     * A single reused Paint: each draw sets the colour first, then the alpha, because setColor
     * also replaces the alpha.
     */
    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectangle = RectF()

    private val fond =
        if (clair) Color.rgb(244, 246, 251) else Color.rgb(14, 17, 32)
    private val sol =
        if (clair) Color.rgb(228, 232, 242) else Color.rgb(26, 31, 54)
    private val ombre =
        if (clair) 0x29141A2A else 0x80000000u.toInt()

    /**
     * Offsets of 0, 300, 600 and 900 ms within the 1200 ms cycle launch one piece every quarter
     * cycle. Positions are top-left corners in design units.
     */
    private val debris = listOf(
        Debris(690f, 466f, papier = false, Color.rgb(138, 147, 173), 0L),
        Debris(700f, 474f, papier = true, Color.rgb(201, 207, 221), 300L),
        Debris(686f, 470f, papier = false, Color.rgb(110, 119, 148), 600L),
        Debris(696f, 464f, papier = true, Color.rgb(174, 182, 203), 900L)
    )

    /**
     * Offsets of 0, 400 and 800 ms release one dust cloud every third of the cycle.
     */
    private val nuages = listOf(
        Nuage(680f, 448f, 40f, 0L),
        Nuage(688f, 442f, 50f, 400L),
        Nuage(696f, 436f, 60f, 800L)
    )

    private val etoilesEnCours = listOf(
        Etoiles.Etoile(250f, 440f, 26f, CouleursLogo.JAUNE, 0L),
        Etoiles.Etoile(300f, 462f, 20f, CouleursLogo.ROSE, 700L),
        Etoiles.Etoile(200f, 456f, 22f, CouleursLogo.BLEU, 1300L),
        Etoiles.Etoile(350f, 448f, 18f, CouleursLogo.VERT, 400L)
    )

    private val etoilesFin = listOf(
        Etoiles.Etoile(300f, 170f, 34f, CouleursLogo.JAUNE, 0L),
        Etoiles.Etoile(930f, 150f, 28f, CouleursLogo.ROSE, 500L),
        Etoiles.Etoile(360f, 400f, 24f, CouleursLogo.BLEU, 900L),
        Etoiles.Etoile(880f, 410f, 30f, CouleursLogo.VERT, 300L),
        Etoiles.Etoile(640f, 110f, 20f, CouleursLogo.ORANGE, 1200L)
    )

    init {
        isFocusable = false
        setBackgroundColor(fond)
    }

    private var animee = false

    /** Étoiles finales seulement quand le nettoyage est terminé. */
    var fini: Boolean = false
        set(valeur) {
            field = valeur
            invalidate()
        }

    /**
     * Reposts itself every frame. The animee check ends the loop if a post was already queued when
     * the view was detached.
     */
    private val image = object : Runnable {
        override fun run() {
            if (!animee) return
            if (isShown) invalidate()
            postOnAnimation(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animee = true
        postOnAnimation(image)
    }

    override fun onDetachedFromWindow() {
        animee = false
        removeCallbacks(image)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val temps = SystemClock.uptimeMillis() - origine
        // For example, a 1920×1200 view gives min(1.5, 1.667) = 1.5, so decalageX is 0 and
        // decalageY is (1200 − 1080) / 2 = 60.
        val echelle = minOf(width / LARGEUR, height / HAUTEUR)
        val decalageX = (width - LARGEUR * echelle) / 2f
        val decalageY = (height - HAUTEUR * echelle) / 2f
        canvas.save()
        canvas.translate(decalageX, decalageY)
        canvas.scale(echelle, echelle)

        // Sol sous la ligne y = 470, étendu jusqu'aux bords de la vue.
        plein.color = sol
        // Converts the view edges back into design units, so the floor also fills the letterbox
        // margins. With decalageX 60 and echelle 1.5, the left edge is −40.
        canvas.drawRect(-decalageX / echelle, 470f, (width - decalageX) / echelle,
            (height - decalageY) / echelle, plein)

        // Ombre au sol qui pulse ; décalée vers la droite une fois fini.
        val centrePied = if (fini) 600f else 510f
        // The radius is 100 × (1 − 0.14 × onde). An onde value of 1 gives a radius of 86.
        val pompe = 1f - (RegleSceneArmoires.onde(temps, 500) * 0.14f)
        val rayon = 100f * pompe
        rectangle.set(centrePied - rayon, 480f, centrePied + rayon, 502f)
        plein.color = ombre
        canvas.drawRoundRect(rectangle, 11f, 11f, plein)

        // Zapeo, agrandi, au-dessus de son ombre.
        canvas.save()
        // This 90-unit shift matches the shadow centre's move from 510 to 600.
        canvas.translate(if (fini) 442f else 352f, 204f)
        canvas.scale(2.2f, 2.2f)
        ZapeoBalai.dessiner(canvas, temps, fini, true, clair)
        canvas.restore()

        // Les débris s'envolent pendant le nettoyage.
        if (!fini) {
            dessinerDebris(canvas, temps)
            dessinerPoussiere(canvas, temps)
        }

        Etoiles.dessiner(canvas, temps, if (fini) etoilesFin else etoilesEnCours)
        canvas.restore()
    }

    private fun dessinerDebris(canvas: Canvas, temps: Long) {
        for (debris in debris) {
            val phase = Mouvements.cycle(temps, CYCLE_MS, debris.decalageMs)
            val apparition = Mouvements.apparaitPuisSefface(phase, 0.12f, 1f)
            if (apparition <= 0f) continue

            val depart = Mouvements.sortie(phase)
            val largeur = if (debris.papier) 16f else 12f
            val hauteur = if (debris.papier) 11f else 12f

            canvas.save()
            // Translates to the piece's centre, so the following rotate and skew pivot about it.
            // The piece then drifts right by 170 × depart and up by 14 × depart.
            canvas.translate(
                debris.x + largeur / 2f + depart * 170f,
                debris.y + hauteur / 2f - depart * 14f
            )
            canvas.rotate(depart * 260f)
            if (debris.papier) canvas.skew(-0.25f, 0f)
            plein.color = debris.couleur
            // The alpha is clamped, because apparition times 255 must land in the 0–255 byte
            // range.
            plein.alpha = (255f * apparition).toInt().coerceIn(0, 255)
            rectangle.set(-largeur / 2f, -hauteur / 2f, largeur / 2f, hauteur / 2f)
            if (debris.papier) {
                canvas.drawRoundRect(rectangle, 3f, 3f, plein)
            } else {
                canvas.drawOval(rectangle, plein)
            }
            canvas.restore()
        }
    }

    private fun dessinerPoussiere(canvas: Canvas, temps: Long) {
        for (nuage in nuages) {
            val phase = Mouvements.cycle(temps, CYCLE_MS, nuage.decalageMs)
            val apparition = Mouvements.apparaitPuisSefface(phase, 0.25f, 0.8f)
            if (apparition <= 0f) continue
            val depart = Mouvements.sortie(phase)
            plein.color = CouleursLogo.GRIS_CLAIR
            // 45.9 is 255 × 0.18, so a fully visible dust cloud peaks at an alpha of 45.
            plein.alpha = (apparition * 45.9f).toInt().coerceIn(0, 255)
            canvas.drawCircle(
                nuage.x + nuage.taille / 2f + depart * 120f,
                nuage.y + nuage.taille / 2f - depart * 50f,
                (nuage.taille / 2f) * (0.4f + depart),
                plein
            )
        }
    }

    /**
     * When papier is true, the piece is drawn as a skewed 16×11 rounded rectangle; otherwise it is
     * a 12×12 oval.
     */
    data class Debris(
        val x: Float,
        val y: Float,
        val papier: Boolean,
        val couleur: Int,
        val decalageMs: Long
    )

    data class Nuage(
        val x: Float,
        val y: Float,
        val taille: Float,
        val decalageMs: Long
    )

    private companion object {
        /**
         * The design size that all scene coordinates refer to. onDraw scales it so that it fits
         * inside the view.
         */
        const val LARGEUR = 1280f
        const val HAUTEUR = 720f
        const val CYCLE_MS = 1200L
    }
}
