/*
 * Builds the guide's drawables and text views, with every size multiplied by u so that one factor
 * scales the whole layout. fond is the base rounded rectangle. gelule and anneau build on it, and
 * anneau picks a toon shadow or a glowing ring from couleurs. texte makes labels that cannot take
 * focus, sized in pixels.
 */
package com.quavolix.app.guidemagazine

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme

/**
 * Outils de construction des fonds, cadres et textes du guide, mis à l'échelle par [u].
 */
class OutilsMagazine(
    val context: Context,
    val u: Float,
    val couleurs: CouleursMagazine,
) {
    /**
     * Rounds to the nearest pixel: 10 with u 1.5 gives 15, and 3 with u 0.5 gives 1.5, which
     * rounds to 2.
     */
    fun px(value: Int): Int = Math.round(value * u)

    fun px(value: Float): Int = Math.round(value * u)

    fun fond(
        couleur: Int,
        rayon: Float,
        contour: Int? = null,
        largeur: Float = 0f,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(couleur)
        // The radius is taken in unscaled units and scaled here.
        cornerRadius = rayon * u
        // A stroke needs both a colour and a positive width; it is at least 1 px, so a width of 1
        // with u 0.4 still draws 1 px instead of 0.
        if (contour != null && largeur > 0f) {
            setStroke(Math.max(1, px(largeur)), contour)
        }
    }

    /**
     * A radius of 999 unscaled units exceeds half the height of ordinary blocks, so the ends are
     * drawn fully rounded.
     */
    fun gelule(
        couleur: Int,
        contour: Int? = null,
        largeur: Float = 0f,
    ): GradientDrawable = fond(couleur, 999f, contour, largeur)

    /**
     * Cadre d'un bloc : en style toon, un fond à l'encre décalé sous le bloc ; sinon un contour,
     * entouré d'une lueur et d'un anneau quand [lumiere] est vrai.
     */
    fun anneau(
        couleur: Int,
        rayon: Float,
        contour: Int?,
        lumiere: Boolean,
    ): Drawable {
        // The toon style ignores contour and lumiere.
        if (couleurs.toon) {
            val plan = fond(couleurs.encre, rayon)
            val bloc = fond(couleur, rayon, couleurs.encre, 3f)
            return LayerDrawable(arrayOf(plan, bloc)).apply {
                // The block is raised 4 units from the bottom, so the ink plane shows as a band
                // beneath it.
                setLayerInset(1, 0, 0, 0, px(4))
            }
        }
        val socle = fond(couleur, rayon, contour, 2f)
        if (!lumiere) return socle
        // The glow is the accent colour at alpha 0x66 and fills the whole bounds.
        val lueur = fond(
            Color.argb(
                0x66,
                Color.red(couleurs.accent),
                Color.green(couleurs.accent),
                Color.blue(couleurs.accent),
            ),
            rayon + 5f,
        )
        val bord = fond(couleurs.anneau, rayon + 2f)
        return LayerDrawable(arrayOf(lueur, bord, socle)).apply {
            // Insets of 2 and 5 leave 2 units of glow, then 3 units of ring, around the block.
            setLayerInset(1, px(2), px(2), px(2), px(2))
            setLayerInset(2, px(5), px(5), px(5), px(5))
        }
    }

    fun texte(
        taille: Float,
        couleur: Int,
        bold: Boolean = false,
        maxLines: Int = 1,
    ): TextView =
        TextView(context).apply {
            setTextColor(couleur)
            // The size in pixels is taille × u × textScale: 20 with u 1.5 and a scale of 1 gives
            // 30 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, taille * u * AppTheme.textScale)
            includeFontPadding = false
            typeface = Typeface.create(Typeface.DEFAULT, AppTheme.textStyle(bold))
            this.maxLines = maxLines
            // Text longer than maxLines lines ends with an ellipsis.
            ellipsize = TextUtils.TruncateAt.END
            // The label never takes focus, so focus stays on its container.
            isFocusable = false
            gravity = Gravity.CENTER_VERTICAL
        }
}
