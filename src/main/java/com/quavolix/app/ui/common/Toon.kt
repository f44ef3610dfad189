/*
 * Builds the Fripon theme's look from a fixed set of colours: a layered page background with two
 * radial glows, and sticker-style cards made of an ink layer under an ink-outlined coloured shape,
 * both built through a UiKit. The view helpers pastille, titre and filtre apply these cards, text
 * colours and padding directly to the TextView or Button passed in, and they overwrite its
 * background and vertical padding. filtre chooses its focused text colour through surAccent, so
 * the text stays readable on whatever accent the kit reports.
 */
package com.quavolix.app.ui.common

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button
import android.widget.TextView

/**
 * Thème « Fripon » : palette (gouache saturée, encre profonde, crème) et fonds façon autocollant.
 */
object Toon {

    /** Encre profonde (contours, texte sur les couleurs claires). */
    val ENCRE = Color.rgb(11, 6, 20)

    /** Blanc chaud « papier de gouache ». */
    val CREME = Color.rgb(255, 247, 236)

    /** Crème plus dense. */
    val CREME2 = Color.rgb(255, 232, 196)

    /** Gouaches saturées propres au thème. */
    val JAUNE = Color.rgb(255, 210, 63)
    val CYAN = Color.rgb(61, 224, 255)
    val VERT = Color.rgb(182, 255, 59)
    val VIOLET = Color.rgb(139, 92, 246)

    /** Encre estompée. */
    val ENCRE_DOUCE = Color.rgb(91, 69, 128)

    /** Lueur radiale : couleur semi-transparente au centre → transparent au bord. */
    private fun fondLueur(c: Int, cx: Float, cy: Float, rayon: Float) =
        GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = rayon
            setGradientCenter(cx, cy)
            // Alpha 95 out of 255 makes the centre translucent, and it fades to fully transparent
            // at the radius.
            colors = intArrayOf(Color.argb(95, Color.red(c), Color.green(c), Color.blue(c)), 0)
        }

    /**
     * Fond des écrans, en couches (de dessous vers dessus) :
     *  1. dégradé vertical sombre ;
     *  2. lueur magenta en haut à gauche ;
     *  3. lueur cyan sur le bord droit, près du haut.
     */
    fun fond(): Drawable {
        // Layers draw in array order, so each glow blends over the gradient. The glow radius is a
        // fixed 900 px and does not scale with density. The glow centres are fractions of the
        // bounds: (0.04, 0) sits at the top-left corner and (1, 0.2) sits on the right edge, 20 %
        // of the way down.
        return LayerDrawable(
            arrayOf(
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.rgb(21, 10, 38), Color.rgb(36, 16, 64)),
                ),
                fondLueur(Color.rgb(255, 79, 163), cx = 0.04f, cy = 0f, rayon = 900f),
                fondLueur(CYAN, cx = 1f, cy = 0.2f, rayon = 900f),
            ),
        )
    }

    /** Carte en « autocollant » : couleur cernée d'encre, posée sur une couche d'encre. */
    fun carte(kit: UiKit, color: Int, radius: Float, border: Int = 3, inset: Int = 4,
              encre: Int = ENCRE): Drawable {
        // Both layers share the same radius, so the ink layer only shows where the coloured layer
        // is inset from it.
        val ombre = kit.roundedBackground(encre, radius)
        val anneau = kit.roundedBackground(color, radius, encre, border)
        // Index 1 is anneau. With the default inset of 4 and a density of 2, anneau stops 8 px
        // above the bottom and leaves an 8 px band of ink visible.
        return LayerDrawable(arrayOf(ombre, anneau)).apply {
            // la couche d'encre dépasse en bas : effet d'épaisseur
            setLayerInset(1, 0, 0, 0, kit.dp(inset.toFloat()))
        }
    }

    /** Autocollant aux coins moins arrondis et au cadre plus fin. */
    fun autocollant(kit: UiKit, color: Int) = carte(kit, color, radius = 10f, border = 2, inset = 2)

    /** Pastille : texte à l'encre sur une carte cyan. */
    fun pastille(kit: UiKit, view: TextView) {
        view.setTextColor(ENCRE)
        view.background = carte(kit, CYAN, radius = 40f, border = 3, inset = 3)
        // The bottom padding equals the card's 3 dp inset, so the text centres on the coloured
        // part of the card rather than on the whole drawable.
        view.setPadding(view.paddingLeft, 0, view.paddingRight, kit.dp(3f))
    }

    /** Titre jaune avec une ombre d'encre portée vers le bas. */
    fun titre(kit: UiKit, view: TextView) {
        view.apply {
            setTextColor(JAUNE)
            // Shadow radius 1, with no horizontal offset and a 3 dp downward offset.
            setShadowLayer(1f, 0f, kit.dp(3f).toFloat(), ENCRE)
            // pivot à gauche, sans inclinaison
            pivotX = 0f
            rotation = 0f
        }
    }

    /**
     * Pastille ronde de filtre/onglet : fond CREME au repos, fond d'accent avec focus ;
     * le texte reste lisible sur l'un comme sur l'autre.
     */
    fun filtre(kit: UiKit, view: Button) {
        // The accent is read once and used for both the text colour and the focused background, so
        // the two always match.
        val accent = kit.highlightColor()
        // ColorStateList takes the first state set that matches. The focused entry must therefore
        // come before the empty catch-all; in the reverse order, ENCRE would always win.
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                intArrayOf(surAccent(accent), ENCRE),
            ),
        )
        // StateListDrawable also uses the first matching entry, so here too the focused card has
        // to be added before the empty state set.
        view.background = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                carte(kit, accent, radius = 40f, border = 3, inset = 4),
            )
            addState(intArrayOf(), carte(kit, CREME, radius = 40f, border = 3, inset = 4))
        }
        // A bottom padding of 4 dp matches the card's inset of 4, which keeps the label centred on
        // the coloured part.
        view.setPadding(view.paddingLeft, 0, view.paddingRight, kit.dp(4f))
    }

    /**
     * Couleur du texte SUR une couleur d'accent : encre si l'accent est clair
     * (luminance > 0,62), blanc sinon.
     */
    fun surAccent(accent: Int): Int {
        // The weights sum to 1, so luminance runs from 0 to 255. For JAUNE: 76.2 + 123.3 + 7.2 ≈
        // 206.7, and 206.7 / 255 ≈ 0.81 > 0.62, which gives ENCRE. For VIOLET: 41.6 + 54.0 + 28.0
        // ≈ 123.6, which is about 0.48, so the text is white.
        val luminance = 0.299 * Color.red(accent) + 0.587 * Color.green(accent) + 0.114 * Color.blue(accent)
        return if (luminance / 255.0 > 0.62) ENCRE else Color.WHITE
    }
}
