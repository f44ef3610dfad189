/*
 * Paints simple national flags as a Drawable, picking the pattern from the two-letter code it was
 * built with. Instances come only from de, which returns null for codes outside CONNUS, so callers
 * need their own fallback. draw clips to a rounded rectangle, lets dessiner paint through small
 * helpers that share one Paint and one RectF, and then strokes a faint outline. Every fill goes
 * through plein, which scales the colour's alpha by the opacity set with setAlpha.
 */
package com.quavolix.app.ui.settings.organisation

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Drapeaux dessinés au Canvas pour les codes pays connus ; tout autre code renvoie `null`
 * via [de]. Coins arrondis + bordure 1 px noire 18 %.
 */
class Drapeau private constructor(
    private val code: String,
    private val rayonPx: Float,
) : Drawable() {

    companion object {
        /**
         * Codes are matched exactly and case-sensitively, so "fr" gets null from de.
         */
        private val CONNUS = setOf(
            "FR", "BE", "IT", "IE", "RO", "MX", "DE", "NL", "LU",
            "AT",
            "RU", "PL", "IN",
            "ES", "PT",
            "CH", "SE", "DK", "NO", "FI",
            "UK", "US", "TR",
            "CA",
            "GR",
            "AL",
            "MA", "DZ", "TN",
            "PK",
            "BR",
        )

        /** null si le code n'a pas de motif dédié. */
        fun de(code: String, rayonPx: Float): Drapeau? =
            if (code in CONNUS) Drapeau(code, rayonPx) else null
    }

    /** ARGB (0xAARRGGBB) → entier Android. */
    private fun couleur(argb: Long) = argb.toInt()

    /**
     * Every helper shares this Paint. Each one sets the style and colour before drawing, and any
     * helper that switches to STROKE resets it to FILL afterwards.
     */
    private val pinceau = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectangle = RectF()
    /**
     * Opacity from 0 to 255, as stored by setAlpha. It starts fully opaque.
     */
    private var opacite = 255

    override fun draw(canvas: Canvas) {
        val b = bounds
        val lf = b.width().toFloat(); val hf = b.height().toFloat()
        // Empty or negative bounds draw nothing.
        if (lf <= 0f || hf <= 0f) return

        canvas.save()
        // After the translate, patterns work in local coordinates from 0 to lf and 0 to hf.
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        val chemin = Path().apply {
            addRoundRect(RectF(0f, 0f, lf, hf), rayonPx, rayonPx, Path.Direction.CW)
        }
        // The clip rounds the corners of every pattern shape, including bands that run past the
        // edges.
        canvas.clipPath(chemin)
        pinceau.alpha = 255
        dessiner(canvas, lf, hf)
        // The outline is drawn after the pattern and inside the clip, so it frames whatever was
        // painted.
        pinceau.style = Paint.Style.STROKE
        pinceau.strokeWidth = 1f
        pinceau.color = Color.argb(46 * opacite / 255, 0, 0, 0)            // #000000 à 18 %
        // The half-pixel inset places the 1 px stroke on whole pixels just inside the bounds.
        rectangle.set(0.5f, 0.5f, lf - 0.5f, hf - 0.5f)
        canvas.drawRoundRect(rectangle, rayonPx, rayonPx, pinceau)
        // The style is set back to FILL so the next draw starts from the state the helpers expect.
        pinceau.style = Paint.Style.FILL
        canvas.restore()
    }

    private fun dessiner(canvas: Canvas, l: Float, h: Float) {
        // A code with no branch here paints nothing, leaving only the outline.
        when (code) {
            "FR" -> vertical(canvas, l, h, 0xFF0055A4, 0xFFFFFFFF, 0xFFEF4135)
            "BE" -> vertical(canvas, l, h, 0xFF000000, 0xFFFDDA24, 0xFFEF3340)
            "IT" -> vertical(canvas, l, h, 0xFF009246, 0xFFFFFFFF, 0xFFCE2B37)
            "NL" -> horizontal(canvas, l, h, 0xFFAE1C28, 0xFFFFFFFF, 0xFF21468B)
            "IN" -> {                                                              // Inde
                horizontal(canvas, l, h, 0xFFFF9933, 0xFFFFFFFF, 0xFF138808)        // safran · blanc · vert
                // The disc is centred with a radius of 0.12 of the height. A flag 24 px tall gets
                // a 2.88 px radius.
                rond(canvas, l / 2f, h / 2f, h * 0.12f, couleur(0xFF000080))        // disque bleu (navy)
            }
            "PK" -> {                                                              // Pakistan : vert + bande blanche à gauche, croissant + étoile
                // The band is a quarter of the width. At 40 px wide, white covers 0 to 10 and
                // green covers 10 to 40.
                val bg = l * 0.25f                                                 // bande blanche
                rect(canvas, 0f, 0f, bg, h, couleur(0xFFFFFFFF))
                rect(canvas, bg, 0f, l, h, couleur(0xFF01411C))                     // vert
                val cy = h / 2f
                val cx = l * 0.60f                                                  // croissant + étoile, inclus dans le vert
                // The crescent is centred at 60% of the width, and the star sits higher and
                // further right, at 70% and 40%.
                croissant(canvas, cx, cy, h * 0.28f, h * 0.08f, couleur(0xFFFFFFFF))
                etoile(canvas, l * 0.70f, h * 0.40f, h * 0.09f, couleur(0xFFFFFFFF))
            }
            "BR" -> {                                                              // Brésil
                rect(canvas, 0f, 0f, l, h, couleur(0xFF009C3B))                      // fond vert
                val losange = Path().apply {
                    // The diamond's vertices lie 12% in from the top and bottom and 10% in from
                    // the sides.
                    moveTo(l / 2f, h * 0.12f); lineTo(l * 0.90f, h / 2f)
                    lineTo(l / 2f, h * 0.88f); lineTo(l * 0.10f, h / 2f); close()
                }
                plein(couleur(0xFFFFDF00)); canvas.drawPath(losange, pinceau)        // losange jaune
                rond(canvas, l / 2f, h / 2f, h * 0.20f, couleur(0xFF002776))         // disque bleu
            }
            "DE" -> horizontal(canvas, l, h, 0xFF000000, 0xFFDD0000, 0xFFFFCE00)
            "AT" -> horizontal(canvas, l, h, 0xFFED2939, 0xFFFFFFFF, 0xFFED2939)   // rouge·blanc·rouge
            "MX" -> vertical(canvas, l, h, 0xFF006847, 0xFFFFFFFF, 0xFFCE1126)
            "RU" -> horizontal(canvas, l, h, 0xFFFFFFFF, 0xFF0039A6, 0xFFD52B1E)
            "PL" -> horizontal(canvas, l, h, 0xFFFFFFFF, 0xFFDC143C)                // blanc · rouge
            "RO" -> vertical(canvas, l, h, 0xFF002B7F, 0xFFFCD116, 0xFFCE1126)
            "IE" -> vertical(canvas, l, h, 0xFF169B62, 0xFFFFFFFF, 0xFFFF883E)
            "LU" -> horizontal(canvas, l, h, 0xFFED2939, 0xFFFFFFFF, 0xFF00A1DE)

            // Croix
            "CH" -> {                                                              // Suisse : carré rouge + croix blanche
                rect(canvas, 0f, 0f, l, h, couleur(0xFFD52B1E))
                val cx = l / 2f; val cy = h / 2f
                val bras = h * 0.18f / 2f
                // Both arms depend only on h, so the cross stays square: 56% of h long and 18%
                // thick. At h = 20 that is 11.2 px by 3.6 px.
                rect(canvas, cx - h * 0.56f / 2f, cy - bras, cx + h * 0.56f / 2f, cy + bras, 0xFFFFFFFF.toInt())
                rect(canvas, cx - bras, cy - h * 0.56f / 2f, cx + bras, cy + h * 0.56f / 2f, 0xFFFFFFFF.toInt())
            }
            "SE" -> croixNordique(canvas, l, h, 0xFF006AA7, 0xFFFECC00)          // Suède
            "DK" -> croixNordique(canvas, l, h, 0xFFC8102E, 0xFFFFFFFF, epFrac = 0.16f)  // Danemark
            "NO" -> {                                                              // Norvège : croix blanche puis croix bleue plus fine
                // The narrower cross uses the same centre lines as croixNordique (36% of the width
                // and half the height). This leaves a white border of (0.26 − 0.12)/2 = 0.07·h on
                // each side.
                croixNordique(canvas, l, h, 0xFFBA0C2F, 0xFFFFFFFF, epFrac = 0.26f)
                val demi = h * 0.12f / 2f
                val cx = l * 0.36f
                rect(canvas, cx - demi, 0f, cx + demi, h, couleur(0xFF00205B))
                val cy = h / 2f
                rect(canvas, 0f, cy - demi, l, cy + demi, couleur(0xFF00205B))
            }
            "FI" -> croixNordique(canvas, l, h, 0xFFFFFFFF, 0xFF002F6C)          // Finlande (champ blanc, croix bleue)

            "UK" -> {                                                              // Royaume-Uni : simplification Union Jack
                rect(canvas, 0f, 0f, l, h, couleur(0xFF012169))
                // -1 is the Int with every bit set, which is opaque white. The diagonals are
                // stroked wide in white and then narrower in red; their ends are cut by the clip.
                plein(-1); pinceau.style = Paint.Style.STROKE
                pinceau.strokeWidth = h * 0.20f
                canvas.drawLine(0f, 0f, l, h, pinceau); canvas.drawLine(l, 0f, 0f, h, pinceau)
                plein(couleur(0xFFC8102E)); pinceau.style = Paint.Style.STROKE
                pinceau.strokeWidth = h * 0.07f
                canvas.drawLine(0f, 0f, l, h, pinceau); canvas.drawLine(l, 0f, 0f, h, pinceau)
                pinceau.style = Paint.Style.FILL
                // croix droite blanche, puis croix droite rouge par-dessus
                rect(canvas, 0f, h * 0.34f, l, h * 0.66f, -1)
                rect(canvas, l / 2f - h * 0.16f, 0f, l / 2f + h * 0.16f, h, -1)
                rect(canvas, 0f, h * 0.41f, l, h * 0.59f, couleur(0xFFC8102E))
                rect(canvas, l / 2f - h * 0.09f, 0f, l / 2f + h * 0.09f, h, couleur(0xFFC8102E))
            }
            "US" -> {
                // 13 rayures (1/13 de la hauteur chacune) + canton bleu en haut à gauche
                val bande = h / 13f
                // Each stripe runs 0.5 px into the next to hide anti-aliasing seams. Even indices
                // are red, so stripes 0 and 12 are both red.
                for (i in 0 until 13) rect(canvas, 0f, i * bande, l, (i + 1) * bande + 0.5f, if (i % 2 == 0) couleur(0xFFB22234) else 0xFFFFFFFF.toInt())
                // 0.54 of the height is close to 7/13 ≈ 0.538, so the canton spans about seven
                // stripes.
                rect(canvas, 0f, 0f, l * 0.42f, h * 0.54f, couleur(0xFF3C3B6E)) // canton ≈ 7 rayures de haut
            }
            "TR" -> {
                rect(canvas, 0f, 0f, l, h, couleur(0xFFE30A17))
                val cy = h / 2f
                croissant(canvas, l * 0.40f, cy, h * 0.26f, h * 0.07f, 0xFFFFFFFF.toInt())
                etoile(canvas, l * 0.60f, cy, h * 0.10f, 0xFFFFFFFF.toInt())
            }
            "ES" -> {                                                                // Espagne : bandes inégales
                rect(canvas, 0f, 0f, l, h, couleur(0xFFAA151B))
                // The middle band covers 25% to 75% of the height, giving 1:2:1 proportions.
                rect(canvas, 0f, h * 0.25f, l, h * 0.75f, couleur(0xFFF1BF00))
            }
            "PT" -> {                                                                // Portugal : vert à gauche, rouge, disque jaune à la jonction
                val jonction = l * 0.40f
                rect(canvas, 0f, 0f, jonction, h, couleur(0xFF046A38))
                rect(canvas, jonction, 0f, l, h, couleur(0xFFDA291C))
                // The disc is centred on the junction line and straddles both fields.
                rond(canvas, jonction, h / 2f, h * 0.20f, couleur(0xFFFFE900))
            }
            "TN" -> {                                                                // Tunisie : fond rouge + disque blanc + croissant + étoile
                rect(canvas, 0f, 0f, l, h, couleur(0xFFE70013))
                val cx = l / 2f; val cy = h / 2f
                rond(canvas, cx, cy, h * 0.30f, 0xFFFFFFFF.toInt())
                // The crescent and star reuse the field's colour and are cut out of the white
                // disc.
                croissant(canvas, l * 0.48f, cy, h * 0.22f, h * 0.06f, couleur(0xFFE70013))
                etoile(canvas, l * 0.54f, cy, h * 0.08f, couleur(0xFFE70013))
            }
            "DZ" -> {                                                                // Algérie : deux bandes, croissant + étoile au centre
                // With two colours, vertical gives each band half the width.
                vertical(canvas, l, h, 0xFF006233, 0xFFFFFFFF)
                val cx = l / 2f; val cy = h / 2f
                croissant(canvas, cx, cy, h * 0.28f, h * 0.08f, couleur(0xFFD21034))
                etoile(canvas, l * 0.58f, cy, h * 0.10f, couleur(0xFFD21034))
            }
            "MA" -> {                                                                // Maroc : fond rouge + étoile verte en contour
                rect(canvas, 0f, 0f, l, h, couleur(0xFFC1272D))
                // With pentagramme set, only the outline is stroked, at 0.25 of the radius.
                etoile(canvas, l / 2f, h / 2f, h * 0.30f, couleur(0xFF006233), pentagramme = true)
            }
            "CA" -> {                                                                // Canada : bandes rouges latérales + centre blanc + étoile rouge
                // Four equal bands with the two middle ones white give a white centre half the
                // width of the flag.
                vertical(canvas, l, h, 0xFFD80621, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD80621)
                etoile(canvas, l / 2f, h / 2f, h * 0.26f, couleur(0xFFD80621))
            }
            "AL" -> {                                                                // Albanie : fond rouge + étoile noire
                rect(canvas, 0f, 0f, l, h, couleur(0xFFE41E20))
                etoile(canvas, l / 2f, h / 2f, h * 0.32f, 0xFF000000.toInt())
            }
            "GR" -> {                                                                // Grèce : 9 bandes horizontales bleu/blanc + canton (croix)
                val bande = h / 9f
                for (i in 0 until 9) rect(canvas, 0f, i * bande, l, (i + 1) * bande + 0.5f, if (i % 2 == 0) couleur(0xFF0D5EAF) else 0xFFFFFFFF.toInt())
                // The canton is five bands square, and each cross arm fills the third of those
                // five bands.
                rect(canvas, 0f, 0f, bande * 5f, bande * 5f, couleur(0xFF0D5EAF))    // canton (5 rayures)
                rect(canvas, bande * 2f, 0f, bande * 3f, bande * 5f, 0xFFFFFFFF.toInt())   // croix blanche
                rect(canvas, 0f, bande * 2f, bande * 5f, bande * 3f, 0xFFFFFFFF.toInt())
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────
    private fun vertical(canvas: Canvas, l: Float, h: Float, vararg couleurs: Long) {
        // Each band is l/n wide and extends 1 px into the next. At l = 30 with three colours the
        // bands cover 0–11, 10–21 and 20–31, and the clip trims the overrun.
        val bande = l / couleurs.size
        couleurs.forEachIndexed { i, argb -> rect(canvas, i * bande, 0f, (i + 1) * bande + 1f, h, couleur(argb)) }
    }
    private fun horizontal(canvas: Canvas, l: Float, h: Float, vararg couleurs: Long) {
        val bande = h / couleurs.size
        couleurs.forEachIndexed { i, argb -> rect(canvas, 0f, i * bande, l, (i + 1) * bande + 1f, couleur(argb)) }
    }
    private fun rect(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, argb: Int) {
        plein(argb); rectangle.set(x1, y1, x2, y2); canvas.drawRect(rectangle, pinceau)
    }
    /** Remplissage dans la couleur donnée, alpha multiplié par l'opacité du drawable. */
    private fun plein(argb: Int) {
        pinceau.style = Paint.Style.FILL
        // With an opaque colour and opacite = 128, the alpha is 255·128/255 = 128. Integer
        // division rounds down.
        pinceau.color = Color.argb(Color.alpha(argb) * opacite / 255, Color.red(argb), Color.green(argb), Color.blue(argb))
    }

    /** Croix nordique : fond, puis croix d'épaisseur h × [epFrac], verticale à 36 % de la largeur,
     *  horizontale au centre. */
    private fun croixNordique(
        canvas: Canvas, l: Float, h: Float, fond: Long, croix: Long,
        epFrac: Float = 0.20f,
    ) {
        rect(canvas, 0f, 0f, l, h, couleur(fond))
        // ve is half the thickness. At h = 20, l = 30 and epFrac 0.2, ve = 2, so the vertical arm
        // spans 8.8 to 12.8.
        val ve = h * epFrac / 2f                                              // demi-épaisseur
        val cx = l * 0.36f
        rect(canvas, cx - ve, 0f, cx + ve, h, couleur(croix))
        val cy = h / 2f
        rect(canvas, 0f, cy - ve, l, cy + ve, couleur(croix))
    }
    /** Croissant : disque privé d'un disque plus petit décalé de [ecart] vers la droite. */
    private fun croissant(canvas: Canvas, cx: Float, cy: Float, r: Float, ecart: Float, argb: Int) {
        val exterieur = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
        val interieur = Path().apply { addCircle(cx + ecart, cy, r * 0.80f, Path.Direction.CW) }
        // op changes exterieur in place, keeping only the part that the inner disc (radius 0.8·r,
        // shifted right by ecart) does not cover. The crescent therefore opens to the right.
        exterieur.op(interieur, Path.Op.DIFFERENCE)   // renvoie un booléen, ignoré
        plein(argb); canvas.drawPath(exterieur, pinceau)
    }
    /** Étoile à 5 branches (10 sommets, rayon intérieur 0.42×). Si [pentagramme], elle est tracée
     *  en contour plutôt que remplie. */
    private fun etoile(canvas: Canvas, cx: Float, cy: Float, rayon: Float, argb: Int, pentagramme: Boolean = false) {
        val spts = (0 until 10).map { i ->
            val angle = Math.PI * i / 5.0 + Math.PI / 2.0
            val r = if (i % 2 == 0) rayon.toDouble() else (rayon * 0.42f).toDouble()
            cx + (r * Math.cos(angle)).toFloat() to cy - (r * Math.sin(angle)).toFloat()
        }
        val path = Path().apply {
            spts.forEachIndexed { n, (x, y) -> if (n == 0) moveTo(x, y) else lineTo(x, y) }
            close()
        }
        plein(argb)
        if (pentagramme) { pinceau.style = Paint.Style.STROKE; pinceau.strokeWidth = rayon * 0.25f }
        // The style goes back to FILL so a pentagram stroke does not affect later helpers.
        canvas.drawPath(path, pinceau); pinceau.style = Paint.Style.FILL
    }
    private fun rond(canvas: Canvas, cx: Float, cy: Float, r: Float, argb: Int) {
        plein(argb); canvas.drawCircle(cx, cy, r, pinceau)
    }

    /**
     * The stored opacity takes effect through plein on the next draw, which invalidateSelf
     * requests.
     */
    override fun setAlpha(a: Int) { opacite = a; invalidateSelf() }
    override fun setColorFilter(cf: ColorFilter?) { pinceau.colorFilter = cf }
    /**
     * Always reported as translucent, because the rounded corners and any reduced opacity leave
     * pixels uncovered.
     */
    @Suppress("DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
