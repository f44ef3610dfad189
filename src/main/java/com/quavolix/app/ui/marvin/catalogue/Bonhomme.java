/*
 * Draws a round person placeholder sized from the shorter side of the bounds. It paints a full
 * disc in one colour, then a head circle and a shoulder oval in a second colour, clipping the oval
 * to the disc.
 */
package com.quavolix.app.ui.marvin.catalogue;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.quavolix.app.ui.marvin.MarvinCouleurs;

/** Petite silhouette : un rond gris pour la tête, un autre pour les épaules. */
public final class Bonhomme extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ovalBounds = new RectF();
    private int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = Math.min(b.width(), b.height()), cx = b.exactCenterX(), cy = b.exactCenterY();
        applyColor(MarvinCouleurs.INSTANCE.getCaseHaute());
        canvas.drawCircle(cx, cy, w / 2f, paint);
        applyColor(MarvinCouleurs.INSTANCE.getTexteGris());
        // The head sits 12% of the side above the centre with a radius of 17%. For a 100-pixel
        // side, that is centre minus 12, radius 17.
        canvas.drawCircle(cx, cy - w * 0.12f, w * 0.17f, paint);
        canvas.save();
        Path clip = new Path(); clip.addCircle(cx, cy, w / 2f, Path.Direction.CW); canvas.clipPath(clip);
        float ow = w * 0.33f;
        // For a 100-pixel side the oval spans 33 either side of the centre and runs from 12 to 70
        // below it. The disc's edge at 50 cuts off its bottom.
        ovalBounds.set(cx - ow, cy + w * 0.12f, cx + ow, cy + w * 0.7f);
        canvas.drawOval(ovalBounds, paint);
        canvas.restore();
    }

    private void applyColor(int color) {
        paint.setColor(color);
        paint.setAlpha(paint.getAlpha() * alpha / 255);
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
