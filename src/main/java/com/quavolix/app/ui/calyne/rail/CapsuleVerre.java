/*
 * Paints a rounded glass capsule in four passes that share one Paint and one RectF: a base fill, a
 * vertical white glass gradient, an inner highlight stroke that fades out near the top, and a thin
 * outer contour. Colors come from RegleRailCalyne for dark or light mode. The corner radius comes
 * later through setRayon and also feeds getOutline, so shadows and clipping follow the drawn
 * shape.
 */
package com.quavolix.app.ui.calyne.rail;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class CapsuleVerre extends Drawable {

    private final boolean sombre;
    private final float trait;
    private final Paint peinture;
    private final RectF cadre;
    private float rayon;

    public CapsuleVerre(boolean sombre, float trait) {
        this.sombre = sombre;
        this.trait = trait;
        this.peinture = new Paint(1);
        this.cadre = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect zone = getBounds();
        // Empty bounds skip all four passes.
        if (zone.width() <= 0 || zone.height() <= 0) {
            return;
        }
        this.cadre.set(zone);
        this.peinture.setStyle(Paint.Style.FILL);
        this.peinture.setShader(null);
        this.peinture.setColor(RegleRailCalyne.INSTANCE.fondCapsule(this.sombre));
        canvas.drawRoundRect(this.cadre, this.rayon, this.rayon, this.peinture);
        this.peinture.setShader(new LinearGradient(0.0f, zone.top, 0.0f, zone.bottom,
                RegleRailCalyne.INSTANCE.verreHaut(this.sombre),
                RegleRailCalyne.INSTANCE.verreBas(this.sombre),
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(this.cadre, this.rayon, this.rayon, this.peinture);
        this.peinture.setStyle(Paint.Style.STROKE);
        this.peinture.setStrokeWidth(this.trait);
        // Insetting by the full stroke width keeps the highlight inside the contour. The highlight
        // fades to transparent over 1.2 times the radius, which is 24 px for a radius of 20.
        this.cadre.inset(this.trait, this.trait);
        this.peinture.setShader(new LinearGradient(0.0f, zone.top, 0.0f,
                zone.top + (this.rayon * 1.2f),
                RegleRailCalyne.INSTANCE.lisere(this.sombre), 0,
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(this.cadre, this.rayon, this.rayon, this.peinture);
        // cadre was shrunk for the highlight, so it is reset to the bounds before the contour. An
        // inset of half the stroke then puts the whole contour line just inside the edge.
        this.cadre.set(zone);
        this.cadre.inset(this.trait / 2.0f, this.trait / 2.0f);
        this.peinture.setShader(null);
        this.peinture.setColor(RegleRailCalyne.INSTANCE.contour(this.sombre));
        canvas.drawRoundRect(this.cadre, this.rayon, this.rayon, this.peinture);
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

    @Override
    public void getOutline(Outline contour) {
        contour.setRoundRect(getBounds(), this.rayon);
    }

    /**
     * Until this is called the radius is 0 and the capsule has square corners; invalidateSelf
     * makes it redraw with the new radius.
     */
    public final void setRayon(float rayon) {
        this.rayon = rayon;
        invalidateSelf();
    }

    public final float getRayon() {
        return this.rayon;
    }
}
