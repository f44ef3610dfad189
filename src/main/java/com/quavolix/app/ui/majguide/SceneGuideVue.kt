/*
 * Draws a fixed 1280x720 scene, scaled uniformly to fit the view and centred, and redraws it every
 * frame while the view is attached. onAttachedToWindow starts a postOnAnimation loop through
 * image, which reposts itself until onDetachedFromWindow clears animee. onDraw measures time since
 * construction, then draws the floor, grid and robot, and finally the sheet or the stars depending
 * on whether etape is FIN. The shared plein, trait and r are reused by every drawing step, so each
 * step sets its colour, alpha and bounds before drawing.
 */
package com.quavolix.app.ui.majguide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import com.quavolix.app.ui.marvin.CouleursLogo
import com.quavolix.app.ui.menage.Etoiles
import com.quavolix.app.ui.menage.Mouvements
import com.quavolix.app.ui.menage.ZapeoBalai
import com.quavolix.app.ui.startup.RegleSceneArmoires
import com.quavolix.app.ui.startup.ZapeoSiffleur
import kotlin.math.min

/** Scène 1280x720 du guide de mise à jour, mise à l'échelle de la vue :
 *  sol, grille, robot Zapeo, puis feuillet ou étoiles selon l'étape.
 *  Ciel pastel en clair. */
class SceneGuideVue(context: Context, private val clair: Boolean) : View(context) {

    private companion object {
        const val HAUTEUR = 720f
        const val LARGEUR = 1280f
        const val NUIT = 0xFF1E1B4B.toInt()
    }

    private val fond = if (clair) Color.rgb(244, 246, 251) else Color.rgb(14, 17, 32)
    private val sol = if (clair) Color.rgb(228, 232, 242) else Color.rgb(26, 31, 54)
    /**
     * In light mode the shadow colour has a much lower alpha than the opaque-black dark variant.
     */
    private val ombre = if (clair) 0x29141A2A else 0x80000000.toInt()

    /**
     * Assigning a step invalidates at once, so the robot and the sheet or stars switch on the next
     * frame.
     */
    var etape: RegleMiseAJourGuide.Etape = RegleMiseAJourGuide.Etape.TELECHARGEMENT
        set(valeur) { field = valeur; invalidate() }

    /**
     * All animations run on time since construction, not since attach, so their phase does not
     * restart on reattach.
     */
    private val origine = SystemClock.uptimeMillis()
    private var animee = false
    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
    }
    /**
     * One RectF is reused for every shape to avoid allocating in onDraw; whatever draws last
     * leaves its bounds here.
     */
    private val r = RectF()

    /**
     * Drawn only when etape is FIN, in the scaled scene space.
     */
    private val etoilesFin = listOf(
        Etoiles.Etoile(240f, 140f, 30f, CouleursLogo.JAUNE, 0),
        Etoiles.Etoile(630f, 130f, 22f, CouleursLogo.ROSE, 600),
        Etoiles.Etoile(650f, 470f, 26f, CouleursLogo.BLEU, 1100),
        Etoiles.Etoile(210f, 360f, 18f, CouleursLogo.VERT, 300),
    )

    init {
        // Not focusable, so D-pad navigation skips this purely decorative view.
        isFocusable = false
        setBackgroundColor(fond)
    }

    /** Un feuillet qui apparaît, glisse en pivotant puis s'efface. */
    private fun feuillet(canvas: Canvas, temps: Long) {
        // Apparition, maintien puis fondu sur un cycle de 1,6 s.
        val progression = Mouvements.cycle(temps, 1600, 0)
        // Envelope over the cycle: eased fade-in for the first 10%, fully shown until 55%, faded
        // out from 55% to 70%, and hidden for the last 30%; e.g. progression 0.6 gives 1 -
        // sortie(0.333).
        val apparition = when {
            progression < 0f -> 0f
            progression < 0.10f -> Mouvements.sortie(progression / 0.10f)
            progression < 0.55f -> 1f
            progression < 0.70f -> 1f - Mouvements.sortie((progression - 0.55f) / 0.15f)
            else -> 0f
        }
        // Nothing is drawn and no canvas state is saved while the sheet is hidden.
        if (apparition <= 0f) return
        // Reaches 1 at 55% of the cycle; during the fade the ratio exceeds 1 and is passed to
        // sortie as is.
        val descente = Mouvements.sortie(progression / 0.55f)
        val opaque = (255 * apparition).toInt().coerceIn(0, 255)
        canvas.save()
        // Translate, then rotate, then scale, so the sheet turns and grows about its own centre:
        // from (253,358), -10° and 0.7 at descente 0 to (393,318), 8° and 1.0 at descente 1.
        canvas.translate(253f + 140f * descente, 358f - 40f * descente)
        canvas.rotate(-10f + 18f * descente)
        canvas.scale(0.7f + 0.3f * descente, 0.7f + 0.3f * descente)
        r.set(-15f, -18f, 15f, 18f)
        plein.color = 0xFFFFFFFF.toInt()
        // Alpha is set after color because setting a colour also replaces the paint's alpha.
        plein.alpha = opaque
        canvas.drawRoundRect(r, 4f, 4f, plein)
        trait.color = NUIT
        trait.alpha = opaque
        canvas.drawRoundRect(r, 4f, 4f, trait)
        trait3(canvas, -10f, -11f, 10f, CouleursLogo.BLEU, opaque)
        trait3(canvas, -10f, -4f, 6f, CouleursLogo.CORAIL, opaque)
        trait3(canvas, -10f, 3f, 10f, CouleursLogo.VERT, opaque)
        canvas.restore()
    }

    /**
     * Draws a 3-unit-tall rounded bar and overwrites r and plein, so the caller must reset both
     * before drawing anything else.
     */
    private fun trait3(canvas: Canvas, gauche: Float, haut: Float, droite: Float, couleur: Int, opaque: Int) {
        r.set(gauche, haut, droite, haut + 3f)
        plein.color = couleur
        plein.alpha = opaque
        canvas.drawRoundRect(r, 1.5f, 1.5f, plein)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animee = true
        postOnAnimation(image)
    }

    /**
     * The flag is cleared before removing callbacks, so a run already in progress returns without
     * reposting.
     */
    public override fun onDetachedFromWindow() {
        animee = false
        removeCallbacks(image)
        super.onDetachedFromWindow()
    }

    private val image = object : Runnable {
        override fun run() {
            if (!animee) return
            // Invalidates only while shown but keeps reposting, so the animation resumes as soon
            // as the view becomes visible again.
            if (isShown) invalidate()
            postOnAnimation(this)
        }
    }

    public override fun onDraw(canvas: Canvas) {
        val temps = SystemClock.uptimeMillis() - origine
        val fin = etape == RegleMiseAJourGuide.Etape.FIN
        // Uniform fit: a 1920x1200 view gives min(1.5, 1.667) = 1.5, a horizontal offset of 0 and
        // a vertical offset of (1200 - 1080) / 2 = 60.
        val echelle = min(width / LARGEUR, height / HAUTEUR)
        canvas.save()
        canvas.translate((width - LARGEUR * echelle) / 2f, (height - HAUTEUR * echelle) / 2f)
        canvas.scale(echelle, echelle)

        // Le sol.
        r.set(40f, 560f, 680f, 574f)
        plein.color = sol
        canvas.drawRoundRect(r, 7f, 7f, plein)

        // La grille du guide.
        canvas.save()
        // Puts the grid origin at x = 300, y = 148 in scene units.
        canvas.translate(1000f - 700f, 148f)
        GrilleGuideVue.dessiner(canvas, temps, fin, clair)
        canvas.restore()

        // À la fin, une ombre qui pulse sous le robot.
        if (fin) {
            val pouls = RegleSceneArmoires.onde(temps, 500) * 0.14f
            // The 75-unit half-width shrinks by the fraction pouls, centred at x = 137 under the
            // robot.
            val demi = (75f * (1f - pouls))
            r.set(137f - demi, 560f, 137f + demi, 578f)
            plein.color = ombre
            canvas.drawRoundRect(r, 9f, 9f, plein)
        }

        canvas.save()
        // The robot is drawn at double size with its origin at (24, 322).
        canvas.translate(24f, 322f)
        canvas.scale(2f, 2f)
        if (fin) ZapeoBalai.dessiner(canvas, temps, true, false, clair)
        else ZapeoSiffleur.dessiner(canvas, temps, true, clair)
        canvas.restore()

        // Étoiles à la fin, sinon le feuillet.
        if (fin) Etoiles.dessiner(canvas, temps, etoilesFin)
        else feuillet(canvas, temps)
        // Undoes the fit transform applied at the start of onDraw.
        canvas.restore()
    }
}
