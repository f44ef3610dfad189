/*
 * Paints a placeholder portrait entirely from its bounds. Every shape is placed as a fraction of
 * the width and height, so the drawing scales to any size it is given. The single Paint and Path
 * are reused on every draw, so draw resets the path and sets the style and color before each
 * shape.
 */
package com.quavolix.app.ui.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import unnamed.StringUtils;

/**
 * Drawable drawn in code: an actor silhouette (circle head + oval shoulders)
 * on a background with rounded corners, with optional initials on top.
 */
public final class SilhouetteActeur extends Drawable {

    private final int fond;
    private final int trait;
    private final float rayon;
    private final String initiales;
    private final int texteInitiales;

    private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chemin = new Path();
    private int alpha = 255;

    public SilhouetteActeur(int fond, int trait, float rayon, String initiales,
                            int texteInitiales) {
        this.fond = fond;
        this.trait = trait;
        this.rayon = rayon;
        this.initiales = initiales;
        this.texteInitiales = texteInitiales;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width();
        float h = b.height();
        // Empty bounds draw nothing, which also skips the save/restore pair.
        if (w <= 0 || h <= 0) return;

        // Clip to the rounded corners.
        chemin.reset();
        chemin.addRoundRect(new RectF(b), rayon, rayon, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(chemin);

        // Background
        peinture.setStyle(Paint.Style.FILL);
        couleur(fond);
        canvas.drawRect(new RectF(b), peinture);

        // Head (circle) and shoulders (oval), placed relative to the bounds.
        couleur(trait);
        float cx = b.left + w / 2f;
        // For 100x100 bounds the head is centered at (50, 36) with a radius of 17.
        canvas.drawCircle(cx, b.top + h * 0.36f, w * 0.17f, peinture);
        float epaulX = w * 0.16f;
        // The shoulder oval runs from 58% to 125% of the height. Its lower part lies outside the
        // bounds and is cut off by the clip, which leaves a flat bottom. For 100x100 bounds its
        // box spans x 16 to 84 and y 58 to 125.
        RectF epaules = new RectF(b.left + epaulX, b.top + h * 0.58f,
                b.right - epaulX, b.top + h * 1.25f);
        canvas.drawOval(epaules, peinture);

        if (initiales != null && !StringUtils.isBlank(initiales)) {
            couleur(texteInitiales);
            peinture.setTextAlign(Paint.Align.CENTER);
            peinture.setTypeface(Typeface.DEFAULT_BOLD);
            peinture.setTextSize(w * 0.26f);
            // The baseline sits at 90% of the height, centered on the same x as the head.
            canvas.drawText(initiales, cx, b.top + h * 0.9f, peinture);
        }

        // Restores the canvas state saved before clipping, so the clip does not affect later
        // drawing on this canvas.
        canvas.restore();
    }

    private void couleur(int color) {
        peinture.setColor(color);
        peinture.setAlpha(peinture.getAlpha() * alpha / 255);
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; peinture.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter cf) { peinture.setColorFilter(cf); }

    /**
     * Translucent because the rounded corners leave pixels uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /** Rounded outline matching the clip. */
    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), rayon);
    }
}
