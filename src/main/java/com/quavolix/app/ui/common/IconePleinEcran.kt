/*
 * The small "full screen" sign drawn over a preview: four white corner brackets on a dark round
 * backing, scaled to the view.
 */
package com.quavolix.app.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class IconePleinEcran(context: Context) : View(context) {
    private val fond = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(140, 0, 0, 0) }
    private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        val cote = minOf(width, height).toFloat()
        if (cote <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, cote / 2f, fond)
        trait.strokeWidth = cote * 0.07f
        val d = cote * 0.22f
        val l = cote * 0.12f
        // One bracket per corner, each drawn as two short strokes.
        for (sx in intArrayOf(-1, 1)) {
            for (sy in intArrayOf(-1, 1)) {
                val x = cx + sx * d
                val y = cy + sy * d
                canvas.drawLine(x, y, x - sx * l, y, trait)
                canvas.drawLine(x, y, x, y - sy * l, trait)
            }
        }
    }
}
