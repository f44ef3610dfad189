/*
 * Stacks three rounded layers into a single drawable, and the insets decide how much ink shows
 * around them.
 */
package com.quavolix.app.ui.history

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit

/**
 * Cerné « toon » en trois couches : un fond d'encre, le cadre remonté de
 * [decalage] pour laisser voir l'encre en bas comme une ombre dure, et le
 * centre cerné d'encre, en retrait de 4dp.
 */
fun cerneToon(
    kit: UiKit,
    couleurCentre: Int,
    couleurCadre: Int,
    rayon: Float,
    decalage: Int,
): Drawable {
    val ombre = kit.roundedBackground(Toon.ENCRE, rayon)
    val fond = kit.roundedBackground(couleurCadre, rayon)
    val cerne = kit.roundedBackground(couleurCentre, rayon, Toon.ENCRE, 3)
    val recul = kit.dp(decalage.toFloat())
    val marge = kit.dp(4f)
    return LayerDrawable(arrayOf(ombre, fond, cerne)).apply {
        // The frame stops recul pixels above the bottom, so a decalage of 6 leaves a 6dp strip of
        // the ink layer visible below it.
        setLayerInset(1, 0, 0, 0, recul)
        // The centre is inset by marge on every side, plus recul at the bottom, so it stays inside
        // the lifted frame.
        setLayerInset(2, marge, marge, marge, recul + marge)
    }
}
