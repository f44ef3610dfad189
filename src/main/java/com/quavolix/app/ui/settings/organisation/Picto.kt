/*
 * Base of the organisation page's small one-colour icons: a subclass draws in a 24×24 box with
 * the shared paint, set up by plein (fill) or trait (stroke), and draw scales that box to the
 * drawable's bounds.
 */
package com.quavolix.app.ui.settings.organisation

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

abstract class Picto : Drawable() {
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alphaPicto = 255

    /** Dessine la forme dans la boîte 24×24. */
    abstract fun dessiner(c: Canvas)

    protected fun plein(couleur: Int) {
        p.style = Paint.Style.FILL
        p.color = couleur
        p.alpha = (couleur ushr 24) * alphaPicto / 255
    }

    protected fun trait(couleur: Int, largeur: Float) {
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        p.strokeWidth = largeur
        p.color = couleur
        p.alpha = (couleur ushr 24) * alphaPicto / 255
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(b.width() / 24f, b.height() / 24f)
        dessiner(canvas)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        alphaPicto = alpha
        p.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        p.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
