/*
 * Draws a microphone glyph scaled to whatever bounds it is given. With a round-capped stroke it
 * adds a filled rounded capsule, then a half-ring holder below it, a stem and a base line. All
 * coordinates are fractions of the bounds width and height, offset by the bounds origin, so the
 * shape stretches with non-square bounds.
 */
package com.quavolix.app.ui.recherche;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class IconeMicro extends Drawable {

    private final int tailleDp;
    private int couleur;
    private final float densite;
    private final Paint paint;
    private final RectF rect;
    private int alphaIcone = 255;

    public final int getCouleur() {
        return couleur;
    }

    /**
     * Changing the color asks the host to redraw; the color is applied to the paint on every draw.
     */
    public final void setCouleur(int value) {
        couleur = value;
        invalidateSelf();
    }

    public IconeMicro(final int tailleDp, final float densite) {
        this.tailleDp = tailleDp;
        this.densite = densite;
        couleur = Color.WHITE;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeCap(Paint.Cap.ROUND);
        paint = p;
        rect = new RectF();
    }

    @Override
    public void draw(final Canvas canvas) {
        Rect bounds = getBounds();
        float l = (float) bounds.width();
        float h = (float) bounds.height();
        float x = (float) bounds.left;
        float y = (float) bounds.top;
        paint.setColor(couleur);
        paint.setAlpha(Color.alpha(couleur) * alphaIcone / 255);
        // Capsule du micro
        paint.setStyle(Paint.Style.FILL);
        rect.set(x + l * 0.36F, y + h * 0.06F, x + l * 0.64F, y + h * 0.60F);
        // The corner radius follows the width only, at 14% of it.
        canvas.drawRoundRect(rect, l * 0.14F, l * 0.14F, paint);
        // Support en arc, tige et pied
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width also scales with the width: 9% of a 48 px icon is about 4.3 px.
        paint.setStrokeWidth(l * 0.09F);
        rect.set(x + l * 0.22F, y + h * 0.26F, x + l * 0.78F, y + h * 0.74F);
        // Sweeping 180 degrees from 0 draws the lower half of the oval, the cup under the capsule.
        canvas.drawArc(rect, 0.0F, 180.0F, false, paint);
        canvas.drawLine(x + l * 0.5F, y + h * 0.74F, x + l * 0.5F, y + h * 0.92F, paint);
        canvas.drawLine(x + l * 0.34F, y + h * 0.92F, x + l * 0.66F, y + h * 0.92F, paint);
    }

    @Override public void setAlpha(final int alpha) { alphaIcone = alpha; paint.setAlpha(alpha); }
    @Override public void setColorFilter(final ColorFilter cf) { paint.setColorFilter(cf); }
    /**
     * Reported as translucent because the glyph leaves the rest of its bounds transparent.
     */
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The intrinsic size converts tailleDp by densite and truncates: 24 dp at 2.625 gives 63 px.
     */
    @Override public int getIntrinsicWidth() { return (int) (tailleDp * densite); }
    @Override public int getIntrinsicHeight() { return (int) (tailleDp * densite); }
}
