/*
 * Draws a horizontal pill-shaped progress bar. A full-width track in the fond color comes first,
 * then a fill in couleur that covers the fraction part of the width, both with ends rounded at
 * half the height.
 */
package com.quavolix.app.ui.recherche;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import unnamed.MathUtils;

public final class Barre extends View {

    private final int couleur;
    private final int fond;
    private float part;
    private final RectF rect;
    private final Paint paint;

    public final float getPart() {
        return part;
    }

    /**
     * Values are clamped to 0..1 before redrawing, so 1.5 shows full and -0.2 shows empty.
     */
    public final void setPart(float value) {
        part = MathUtils.clamp(value, 0.0F, 1.0F);
        invalidate();
    }

    public Barre(final Context contexte, final int couleur, final int fond) {
        super(contexte);
        this.couleur = couleur;
        this.fond = fond;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        float h = (float) getHeight();
        paint.setColor(fond);
        rect.set(0.0F, 0.0F, (float) getWidth(), h);
        canvas.drawRoundRect(rect, h / 2.0F, h / 2.0F, paint);
        // At zero only the track is drawn; at 0.25 on a 200 px bar the fill is 50 px wide.
        if (part > 0.0F) {
            paint.setColor(couleur);
            rect.set(0.0F, 0.0F, (float) getWidth() * part, h);
            canvas.drawRoundRect(rect, h / 2.0F, h / 2.0F, paint);
        }
    }


}
