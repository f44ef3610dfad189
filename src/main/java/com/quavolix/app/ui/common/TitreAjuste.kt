/*
 * Shrinks a one-line TextView's font step by step until its text fits the width, with the ellipsis
 * kept as a last resort.
 */
package com.quavolix.app.ui.common

import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

/**
 * Réduit PROGRESSIVEMENT la police d'un TextView une seule ligne pour que le titre tienne,
 * plutôt que de couper en « … ».
 */
object TitreAjuste {

    /**
     * `view` : le libellé à ajuster (une seule ligne, taille de base = la taille actuelle).
     * `min`  : borne basse de la réduction, en fraction de la taille de base (0,55 = jusqu'à 55 %). */
    fun appliquer(view: TextView, min: Float = 0.55f) {
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
        val base = view.textSize
        // Acts only when the width changes, and posts the work so that it runs with the new width.
        // base is captured once, so a wider view can grow back.
        view.addOnLayoutChangeListener { v, l, _, r, _, ol, _, or, _ ->
            if (r - l != or - ol) v.post { ajuster(view, base, min) }
        }
    }

    private fun ajuster(view: TextView, base: Float, min: Float) {
        val largeur = view.width - view.paddingLeft - view.paddingRight
        if (largeur <= 0) return
        val text = view.text?.toString().orEmpty()
        if (text.isEmpty()) return
        val plancher = base * min
        val paint = TextPaint(view.paint).apply { typeface = view.typeface }
        var taille = base
        // Lowers the size one pixel at a time and stops at the first size that fits or at the
        // floor. For example, base 40 with min 0.55 stops at 22 at the latest.
        while (taille > plancher) {
            paint.textSize = taille
            if (paint.measureText(text) <= largeur) break
            taille -= 1f
        }
        if (kotlin.math.abs(view.textSize - taille) >= 0.5f) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille)
    }
}
