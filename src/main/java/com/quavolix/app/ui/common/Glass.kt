/*
 * Builds the shared text colours, a darkening backdrop, a translucent rounded panel and a
 * three-layer cartoon focus ring. The panel and the ring take their sizes through the UiKit passed
 * in, while the colours and the backdrop are fixed.
 */
package com.quavolix.app.ui.common

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

/**
 * « Glass » : couleurs de texte, voile de fond, panneaux translucides et anneau de focus.
 */
object Glass {
    val TEXT = Color.WHITE
    /**
     * An alpha of 205 of 255 leaves the white about 80% opaque, and SOFT at 160 is about 63%.
     */
    val MUTED = Color.argb(205, 255, 255, 255)
    val SOFT = Color.argb(160, 255, 255, 255)

    /**
     * One dark tint with alpha rising 70, 140 and 225, so the top stays mostly see-through and the
     * bottom is nearly opaque.
     */
    fun backdropShade(): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.argb(70, 5, 10, 18), Color.argb(140, 5, 10, 18), Color.argb(225, 5, 10, 18)),
    )

    fun panel(kit: UiKit, radius: Float = 16f): Drawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = kit.dp(radius.toInt()).toFloat()
            setColor(Color.argb(168, 10, 16, 26))
            setStroke(kit.dp(1), Color.argb(70, 255, 255, 255))
        }

    /**
     * Anneau cartooné : contour noir ("encre") + liseré coloré (plus épais dessous → ombre dure)
     * + aplat de remplissage.
     */
    fun toonFocus(
        kit: UiKit,
        fillColor: Int,
        radius: Float,
        ringColor: Int,
        ringWidth: Int = 3,
        innerWidth: Int = 4,
        shadowThickness: Int = 3,
    ): Drawable {
        val edge = kit.roundedBackground(Toon.ENCRE, radius)
        val ring = kit.roundedBackground(ringColor, radius)
        // The fill sits inside both insets, so its radius shrinks by both widths and is kept at 4
        // or more. For example, radius 16 with widths 3 and 4 gives 9, while radius 8 gives 1,
        // which becomes 4.
        val innerRadius = (radius - ringWidth - innerWidth).let { if (it < 4f) 4f else it }
        val fill = kit.roundedBackground(fillColor, innerRadius)
        val insetBorder = kit.dp(ringWidth)
        val insetTotal = kit.dp(innerWidth) + insetBorder
        val sh = kit.dp(shadowThickness)
        return android.graphics.drawable.LayerDrawable(arrayOf(edge, ring, fill)).apply {
            // Layer 0 covers the full bounds. The extra sh on the bottom inset leaves a thicker
            // band of the layer beneath, which forms the hard shadow.
            setLayerInset(1, insetBorder, insetBorder, insetBorder, insetBorder + sh)
            setLayerInset(2, insetTotal, insetTotal, insetTotal, insetTotal + sh)
        }
    }


}
