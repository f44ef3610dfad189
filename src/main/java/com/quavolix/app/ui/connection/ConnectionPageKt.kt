/*
 * Stacks three rounded layers into one toon drawable: an ink base, a surface raised by the offset,
 * and an ink-outlined fill inset inside it.
 */
package com.quavolix.app.ui.connection

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit

fun cerneToon(kit: UiKit, remplissage: Int, fond: Int, rayon:Float, decalage: Int): Drawable {
    val cerne = kit.roundedBackground(Toon.ENCRE, rayon)
    val surface = kit.roundedBackground(fond, rayon)
    val fill = kit.roundedBackground(remplissage, rayon, Toon.ENCRE, 3)
    val depth = kit.dp(decalage.toFloat())
    val checkOffset = kit.dp(4f)
    return LayerDrawable(arrayOf(cerne, surface, fill)).apply {
        // Leaving the surface short by depth exposes an ink strip of that height along the bottom.
        setLayerInset(1, 0, 0, 0, depth)
        setLayerInset(2, checkOffset, checkOffset, checkOffset, depth + checkOffset)
    }
}
