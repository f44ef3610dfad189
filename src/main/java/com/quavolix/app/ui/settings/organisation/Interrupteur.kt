/*
 * The on/off switch drawn on each row of the organisation list: a pill track and a round knob,
 * at the right when on and at the left when off; the off track may carry a thin border.
 */
package com.quavolix.app.ui.settings.organisation

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class Interrupteur(
    private val allume: Boolean,
    private val piste: Int,
    private val bouton: Int,
    private val bord: Int?,
    private val epaisseurBord: Float,
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()

    override fun draw(canvas: Canvas) {
        r.set(bounds)
        val rayon = r.height() / 2f
        p.style = Paint.Style.FILL
        p.color = piste
        canvas.drawRoundRect(r, rayon, rayon, p)
        if (bord != null && epaisseurBord > 0f) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = epaisseurBord
            p.color = bord
            r.inset(epaisseurBord / 2f, epaisseurBord / 2f)
            canvas.drawRoundRect(r, rayon, rayon, p)
            r.set(bounds)
        }
        p.style = Paint.Style.FILL
        p.color = bouton
        val marge = r.height() * 0.15f
        val cx = if (allume) r.right - rayon else r.left + rayon
        canvas.drawCircle(cx, r.centerY(), rayon - marge, p)
    }

    override fun setAlpha(alpha: Int) {
        p.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        p.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
