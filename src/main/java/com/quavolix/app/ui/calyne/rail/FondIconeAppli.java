/*
 * Paints the rounded background behind an app icon: an indigo gradient fill with a fixed radius
 * from RegleRailCalyne, then a white highlight stroke along the top edge that fades out by 40% of
 * the height. It reports itself as translucent (-3 is PixelFormat.TRANSLUCENT).
 */
package com.quavolix.app.ui.calyne.rail;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class FondIconeAppli extends Drawable {

    private final float rayon;
    private final Paint peinture;
    private final RectF cadre;

    public FondIconeAppli(float rayon) {
        this.rayon = rayon;
        this.peinture = new Paint(1);
        this.cadre = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect zone = getBounds();
        this.cadre.set(zone);
        this.peinture.setStyle(Paint.Style.FILL);
        this.peinture.setShader(new LinearGradient(0.0f, zone.top, 0.0f, zone.bottom,
                RegleRailCalyne.INSTANCE.getINDIGO_HAUT(),
                RegleRailCalyne.INSTANCE.getINDIGO_BAS(),
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(this.cadre, this.rayon, this.rayon, this.peinture);
        this.peinture.setStyle(Paint.Style.STROKE);
        // The stroke width is 2.5% of the height with a floor of 1 px, for example 2 px for an 80
        // px icon and 1 px for anything under 40 px.
        this.peinture.setStrokeWidth(Math.max(1.0f, zone.height() * 0.025f));
        this.peinture.setShader(new LinearGradient(0.0f, zone.top, 0.0f, zone.top + (zone.height() * 0.4f),
                Color.argb(110, 255, 255, 255), 0, Shader.TileMode.CLAMP));
        // Insetting by half the stroke keeps the stroked line entirely within the bounds, so the
        // highlight is not clipped at the edge.
        this.cadre.inset(this.peinture.getStrokeWidth() / 2.0f, this.peinture.getStrokeWidth() / 2.0f);
        canvas.drawRoundRect(this.cadre, this.rayon, this.rayon, this.peinture);
        this.peinture.setShader(null);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        return -3;
    }
}
