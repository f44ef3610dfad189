/*
 * Renders a mascot's speech bubble as a TextView with a custom drawn background and an optional
 * animated run of dots after the text. dire() fades the view out, swaps the message, fades it back
 * in and, if asked, starts a self-rescheduling main-thread loop in battre() that advances etape
 * and redraws through afficher(). All pending beats live in the one handler, which dire() and
 * window detachment clear. FondBulle draws the body shifted right by the tail width, and the extra
 * left padding set in init matches that gap.
 */
package com.quavolix.app.ui.scene

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import com.quavolix.app.ui.common.UiKit

/**
 * Une « bulle » claire à queue, pointant vers la gauche : on dirait que la mascotte parle.
 *
 * Deux modes :
 *  - [dire] sans animation : un message statique ;
 *  - [dire] avec animation : des points battent derrière le texte (« . » → « .. » → « ... »),
 *    en maximum 3 caractères.
 */
class BulleMascotte(context: Context, private val ui: UiKit) : TextView(context) {

    private val handler = Handler(Looper.getMainLooper())

    // État de l'accroche animée : on suit le texte de base et un compteur de battement.
    private var texteCourant = ""
    private var avecPoints = false
    private var etape = 0

    init {
        setTextColor(0xFF1E1B4B.toInt())   // bleu foncé, lisible sur la bulle claire
        setTypeface(typeface, Typeface.BOLD)
        ui.textPx(this, 0.021f)
        includeFontPadding = false
        // Le padding gauche est plus large : il laisse la place à la queue dessinée par le fond.
        val queue = ui.vw(0.012f)
        // Left padding is the tail width plus the normal horizontal padding, so text never
        // overlaps the drawn tail.
        setPadding(queue + ui.vw(0.014f), ui.vh(0.016f), ui.vw(0.014f), ui.vh(0.016f))
        background = FondBulle(queue.toFloat(), ui.vw(0.014f).toFloat())
        elevation = ui.dp(4).toFloat()
    }

    /**
     * Affiche un message dans la bulle, avec un fondu. Si [animee], des points battent
     * « . / .. / ... » en boucle ; sinon le texte reste tel quel (message statique).
     */
    fun dire(texte: String, animee: Boolean = false) {
        // Repeating the current call returns early, so the fade does not restart and a running dot
        // loop keeps its phase.
        if (texte == texteCourant && animee == avecPoints) return
        texteCourant = texte
        avecPoints = animee
        // Drops any beat still queued from an earlier call; without this, two loops could tick
        // together and the dots would advance twice as fast.
        handler.removeCallbacksAndMessages(null)
        animate().alpha(0f).setDuration(150L).withEndAction {
            etape = 0
            afficher()
            animate().alpha(1f).setDuration(200L).start()
            if (animee) battre()
        }.start()
    }

    /** Rend le texte courant, avec ou sans battement (1 → 2 → 3 points). */
    private fun afficher() {
        // The modulo maps the ever-growing counter onto 1..3 dots, e.g. etape 0 gives ".", 2 gives
        // "...", 3 wraps back to ".".
        text = if (avecPoints) texteCourant + ".".repeat(etape % 3 + 1) else texteCourant
    }

    /** Planifie le battement suivant, tant que l'accroche animée est demandée. */
    private fun battre() {
        handler.postDelayed({
            // Returning without reposting ends the chain, once the view is detached or a static
            // message has replaced the animated one.
            if (!isAttachedToWindow || !avecPoints) return@postDelayed
            etape++
            afficher()
            battre()
        }, 450L)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /** Fond de la bulle : un rectangle arrondi clair + une petite queue vers la gauche. */
    class FondBulle(private val queue: Float, private val rayon: Float) : Drawable() {
        private val peinture = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF8FAFC.toInt() }
        private val chemin = Path()

        override fun draw(canvas: Canvas) {
            val r = bounds
            // Le corps arrondi laisse le côté gauche libre pour la queue.
            val corps = RectF(r.left + queue, r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())
            canvas.drawRoundRect(corps, rayon, rayon, peinture)
            // Queue triangulaire pointant vers la gauche, calée près du haut.
            val y = r.top + (r.height() * 0.30f).coerceAtMost(queue * 3f)
            chemin.reset()
            // The triangle's base starts 2 px inside the body so it overlaps the rounded edge and
            // leaves no seam. Its half-height is 0.6 × queue.
            chemin.moveTo(corps.left + 2f, y - queue * 0.6f)
            chemin.lineTo(r.left.toFloat(), y)
            chemin.lineTo(corps.left + 2f, y + queue * 0.6f)
            chemin.close()
            canvas.drawPath(chemin, peinture)
        }

        /**
         * Body and tail share this one paint, so alpha and colour filter apply to both.
         */
        override fun setAlpha(alpha: Int) { peinture.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { peinture.colorFilter = cf }
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
