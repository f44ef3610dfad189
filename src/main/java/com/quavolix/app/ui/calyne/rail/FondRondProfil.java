/*
 * Paints a round profile badge: a circle filled with the accent color, then the same circle again
 * under a white sheen. The sheen fades to transparent between the top of the circle and its
 * center, which leaves the lower half plain.
 */
package com.quavolix.app.ui.calyne.rail;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class FondRondProfil extends Drawable {

    private final int accent;
    private final Paint peinture;

    public FondRondProfil(int accent) {
        this.accent = accent;
        this.peinture = new Paint(1);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect zone = getBounds();
        // The circle fits the shorter side and stays centered, so bounds of 48×40 give a radius of
        // 20 around the point (24, 20) inside them.
        float rayon = Math.min(zone.width(), zone.height()) / 2.0f;
        float centreX = zone.exactCenterX();
        float centreY = zone.exactCenterY();
        this.peinture.setShader(null);
        this.peinture.setColor(this.accent);
        canvas.drawCircle(centreX, centreY, rayon, this.peinture);
        this.peinture.setShader(new LinearGradient(0.0f, centreY - rayon, 0.0f, centreY,
                Color.argb(71, 255, 255, 255), 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(centreX, centreY, rayon, this.peinture);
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
