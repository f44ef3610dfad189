/*
 * Draws a horizontal progress bar: a full-width rounded track in the palette's piste color, with a
 * filled part in the accent color whose width follows a fraction from 0 to 1.
 */
package com.quavolix.app.guidemagazine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import unnamed.MathUtils;

public final class BarreAvancement extends View {

    private final OutilsMagazine outils;
    private final Paint peinture;
    private final RectF rect;
    /**
     * Always within 0..1 because setFraction clamps it; it starts at 0, so a new bar shows only
     * the track.
     */
    private float fraction;

    public BarreAvancement(OutilsMagazine outilsMagazine) {
        super(outilsMagazine.getContext());
        outilsMagazine.getClass();
        this.outils = outilsMagazine;
        this.peinture = new Paint(1);
        this.rect = new RectF();
    }

    public final float getFraction() {
        return this.fraction;
    }

    public final void setFraction(float f) {
        // For example 1.3 becomes 1.0 and -0.2 becomes 0; invalidate() asks for a redraw with the
        // new width.
        this.fraction = MathUtils.clamp(f, 0.0f, 1.0f);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.getClass();
        super.onDraw(canvas);
        // A corner radius of half the height gives round ends; with width 200, height 8 and
        // fraction 0.25, the fill is 50 wide with radius 4.
        float rayon = ((float) getHeight()) / 2.0f;
        // Track first, then the filled part on top of it.
        this.peinture.setColor(this.outils.getCouleurs().getPiste());
        this.rect.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
        canvas.drawRoundRect(this.rect, rayon, rayon, this.peinture);
        this.peinture.setColor(this.outils.getCouleurs().getAccent());
        this.rect.set(0.0f, 0.0f, ((float) getWidth()) * this.fraction, (float) getHeight());
        canvas.drawRoundRect(this.rect, rayon, rayon, this.peinture);
    }
}
