/*
 * Draws a rounded rectangle filled with repeating hard-edged diagonal stripes in two colours. The
 * gradient shader is built in onBoundsChange, so draw() relies on bounds having been set; until
 * then the paint has no shader and uses its default colour. Alpha and colour filter go straight to
 * the single Paint.
 */
package com.quavolix.app.vod.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Cartouche arrondi et translucide aux rayures diagonales. Couleurs, période des rayures et
 * rayon des coins sont donnés à la construction.
 */
final class RayuresDrawable extends Drawable {
    private final int clair;
    private final int sombre;
    private final float periode;
    private final float rayon;
    private final Paint peinture;
    private final RectF cadre;

    public RayuresDrawable(int clair, int sombre, float periode, float rayon) {
        this.clair = clair;
        this.sombre = sombre;
        this.periode = periode;
        this.rayon = rayon;
        peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
        cadre = new RectF();
    }

    @Override public void draw(Canvas canvas) {
        cadre.set(getBounds());
        canvas.drawRoundRect(cadre, rayon, rayon, peinture);
    }

    @Override public void setAlpha(int alpha) {
        peinture.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        peinture.setColorFilter(colorFilter);
    }

    @Override public int getOpacity() {
        // Reported as translucent because the corners are left uncovered and the colours may carry
        // alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void onBoundsChange(Rect bounds) {
        // The gradient axis runs from the top-left corner along the diagonal by periode, and the
        // equal stops at 0.5 give a hard edge. REPEAT tiles it, so each band is half the axis
        // length: periode 20 gives an axis of about 28.3 px and bands of about 14.1 px.
        peinture.setShader(new LinearGradient(
                bounds.left, bounds.top, bounds.left + periode, bounds.top + periode,
                new int[]{clair, clair, sombre, sombre},
                new float[]{0f, 0.5f, 0.5f, 1f}, Shader.TileMode.REPEAT));
    }
}
