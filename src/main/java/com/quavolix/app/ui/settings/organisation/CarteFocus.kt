/*
 * Draws a card's focus decoration, background and border itself, behind its children, and scales
 * and lifts the card when the focused state changes. Setting focalise raises translationZ, starts
 * a 150 ms scale and translation animation through animerEchelle, and invalidates so that draw
 * paints again. poserEchelle sets the same target values at once and cancels any running
 * animation. Sizes given in dp go through the injected dp converter. The palette's toon flag
 * chooses between a Toon frame with an ink shadow and a halo with a ring.
 */
package com.quavolix.app.ui.settings.organisation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.FrameLayout

import com.quavolix.app.ui.common.Toon

/**
 * Conteneur de carte qui dessine lui-même son état focalisé : en Toon, cadre JAUNE + ombre
 * encre décalée ; sinon halo + anneau de la palette. Fond et bordure optionnels.
 *
 * Dessin dans [draw] (avant le contenu) pour avoir accès au Canvas ; le scale du mode
 * focalisé agit directement sur cette vue (scaleX/Y + translationZ).
 */
class CarteFocus(
    context: Context,
    private val pal: PaletteOrganisation,
    private val dp: (Float) -> Int,
) : FrameLayout(context) {

    /** Rayon des coins du fond (dp). */
    var rayonMaquette = 14f

    /** Fond de la carte (transparent par défaut). */
    var fond = Color.TRANSPARENT

    /** Bordure permanente : couleur et épaisseur (dp). */
    var bord = Color.TRANSPARENT
    var bordMaquette = 0f

    /** Ombre permanente (couleur encre) en mode Toon, focalisé ou non. */
    var ombreToon = true

    /**
     * Scale applied while focused. With the default of 1.06, a 200 px wide card grows to 212 px
     * around its pivot.
     */
    var echelleFocus = 1.06f

    private val pinceau = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        // draw() doit être appelé : on y dessine le cadre et le fond avant les enfants.
        setWillNotDraw(false)
        // Clipping is turned off so scaled or overflowing children are not cut at this view's
        // padding.
        clipChildren = false
        clipToPadding = false
        // Pas d'ombre du framework : l'ombre est dessinée dans draw().
        outlineProvider = null
    }

    /** État « item focalisé ». */
    var focalise = false
        set(value) {
            // Returning early on an unchanged value avoids restarting the animation and redrawing
            // when the same state is set again.
            if (field == value) return
            field = value
            // Rehausse la carte, anime l'échelle puis redessine le cadre.
            translationZ = if (value) 2f else 0f
            animerEchelle()
            invalidate()
        }

    /** Anime l'échelle (et la montée en Toon) selon l'état focalisé. */
    private fun animerEchelle() {
        // The targets come from the current state, so the animation always heads toward the state
        // just stored.
        val f = if (focalise) echelleFocus else 1f
        // En Toon, la carte focalisée monte de 3 dp.
        val dy = if (focalise && pal.toon) -dp(3f).toFloat() else 0f
        animate().scaleX(f).scaleY(f).translationY(dy).setDuration(150).start()
    }

    /** Pose l'état scale immédiatement (sans animation). */
    fun poserEchelle() {
        animate().cancel()
        val f = if (focalise) echelleFocus else 1f
        scaleX = f
        scaleY = f
        // These are the same targets as in animerEchelle, so this immediate placement and a
        // finished animation end in the same state.
        translationY = if (focalise && pal.toon) -dp(3f).toFloat() else 0f
    }

    /** Dessine un rectangle arrondi agrandi de pad, décalé de dy vers le bas. */
    private fun arrondi(canvas: Canvas, w: Float, h: Float, r: Float, pad: Float, couleur: Int,
                        dy: Float = 0f) {
        pinceau.style = Paint.Style.FILL
        pinceau.color = couleur
        // The rect grows by pad on every side and shifts by dy. The corner radius also grows by
        // pad so the outline stays concentric: with r = 14 px and pad = 5 px, the rect spans -5 to
        // w+5 and has a 19 px radius.
        rect.set(-pad, -pad + dy, w + pad, h + dy + pad)
        canvas.drawRoundRect(rect, r + pad, r + pad, pinceau)
    }

    override fun draw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The radius is converted on every draw, so a change to rayonMaquette shows up on the next
        // invalidate.
        val r = dp(rayonMaquette).toFloat()
        val toon = pal.toon

        if (toon) {
            // Toon : cadre jaune au focus, ombre encre décalée vers le bas.
            if (focalise) {
                // Each shape paints over the earlier ones. The frame sits 5 dp beyond the card.
                // The ink shadow, moved 4 dp down, then covers its lower part, and the background
                // covers the rest.
                arrondi(canvas, w, h, r, dp(5f).toFloat(), Toon.JAUNE)
            }
            if (ombreToon) {
                arrondi(canvas, w, h, r, 0f, Toon.ENCRE, dy = dp(4f).toFloat())
            }
        } else if (focalise) {
            // Autres thèmes : halo puis anneau au focus
            arrondi(canvas, w, h, r, dp(9f).toFloat(), pal.halo)
            // The halo reaches 9 dp out and the ring 4 dp out, so after the background is drawn
            // there is a 4 dp ring band inside a 5 dp halo band.
            arrondi(canvas, w, h, r, dp(4f).toFloat(), pal.anneau)
        }
        // fond de la carte
        if (Color.alpha(fond) > 0) {
            arrondi(canvas, w, h, r, 0f, fond)
        }
        // bordure permanente
        if (bordMaquette > 0f && Color.alpha(bord) > 0) {
            // The converter returns an Int, so a thin border that rounds to 0 px is raised to 1
            // px.
            val ep = dp(bordMaquette).let { if (it < 1) 1f else it.toFloat() }
            pinceau.style = Paint.Style.STROKE
            pinceau.strokeWidth = ep
            pinceau.color = bord
            // A stroke is centred on its path. Insetting by half the width keeps it inside the
            // bounds, and the radius shrinks by the same amount to follow the fill's corner. For
            // example, a 2 px stroke is inset 1 px and uses radius r−1.
            val o = ep / 2f
            rect.set(o, o, w - o, h - o)
            canvas.drawRoundRect(rect, r - o, r - o, pinceau)
        }
        // Children are drawn last so the content sits on top of the frame, shadow, background and
        // border.
        super.draw(canvas)
    }
}
