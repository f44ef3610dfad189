/*
 * A rounded progress bar: a track in the line colour, and the done part in the accent colour
 * crossed by light diagonal stripes.
 */
package com.quavolix.app.ui.menage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class BarreRayee(
    context: Context,
    private val couleurFond: Int,
    private val accent: Int,
    private val rayon: Float,
) : View(context) {

    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var fraction = 0f

    init {
        isFocusable = false
    }

    fun setFraction(valeur: Float) {
        fraction = if (valeur.isNaN()) 0f else valeur.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        rect.set(0f, 0f, width.toFloat(), h)
        plein.color = couleurFond
        canvas.drawRoundRect(rect, rayon, rayon, plein)
        if (fraction <= 0f) return
        rect.right = width * fraction
        plein.color = accent
        canvas.drawRoundRect(rect, rayon, rayon, plein)
        canvas.save()
        canvas.clipRect(rect)
        plein.color = Color.argb(56, 255, 255, 255)
        plein.strokeWidth = h / 2f
        var x = -h
        while (x < rect.right + h) {
            canvas.drawLine(x, h, x + h, 0f, plein)
            x += h * 1.5f
        }
        canvas.restore()
    }
}
