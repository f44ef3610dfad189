/*
 * Builds the toon-style visuals for replay rows: a contrasting ring colour, text colours for
 * selected and plain rows, and card drawables that can carry a ring over a dark bottom edge.
 */
package com.quavolix.app.ui.replay

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.widget.TextView
import com.quavolix.app.ui.common.Toon
import kotlin.math.abs

// Yellow ring when the color is too close to cyan to stand out
fun ReplayPage.ringColor(selectedColor: Int): Int =
        if (abs(Color.red(selectedColor) - Color.red(Toon.CYAN)) +
            abs(Color.green(selectedColor) - Color.green(Toon.CYAN)) +
            abs(Color.blue(selectedColor) - Color.blue(Toon.CYAN)) < 150
        ) {
            // Distance is the sum of the three channel differences, so a colour equal to cyan
            // scores 0 and gets the yellow ring.
            Toon.JAUNE
        } else {
            Toon.CYAN
        }

fun ReplayPage.toonRowTexts(
        label: TextView,
        detail: TextView,
        selected: Boolean,
        number: TextView? = null
) {
        val selectedText = Toon.surAccent(ui.highlightColor())
        label.setTextColor(if (selected) selectedText else Toon.ENCRE)
        number?.setTextColor(if (selected) selectedText else Toon.ENCRE)
        detail.setTextColor(if (selected) selectedText else Toon.ENCRE_DOUCE)
}

fun ReplayPage.toonCard(
        fill: Int,
        radius: Float,
        selectedRing: Int? = null,
        strokeWidthDp: Int = 3
): Drawable =
        if (selectedRing == null) {
            Toon.carte(ui, fill, radius, 3, strokeWidthDp)
        } else {
            // The ENCRE layer sits under the filled, ringed layer, and the top layer is inset at
            // the bottom by strokeWidthDp, so a strip of the lower layer shows beneath it as an
            // edge.
            LayerDrawable(
                arrayOf(
                    ui.roundedBackground(Toon.ENCRE, radius),
                    ui.roundedBackground(fill, radius, selectedRing, 4)
                )
            ).apply { setLayerInset(1, 0, 0, 0, ui.dp(strokeWidthDp.toFloat())) }
        }
