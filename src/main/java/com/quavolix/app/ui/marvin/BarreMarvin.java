/*
 * A progress bar view. A fraction clamped to 0..1 decides how much is filled. onDraw paints the
 * track across the full width, then fills from the left to width × fraction. Both shapes use a
 * radius of half the height, which gives rounded pill ends. An optional gradient covers only the
 * filled part, and setting the fraction, colour or gradient triggers a redraw.
 */
package com.quavolix.app.ui.marvin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.MathUtils;

/**
 * Barre de progression dessinée : piste arrondie + remplissage arrondi. Un dégradé optionnel
 * se pose sur le remplissage seulement.
 */
public final class BarreMarvin extends View {

    /**
     * The fill colour can be changed through couleur(); the track colour is fixed at construction.
     */
    private int couleur;
    private final int piste;
    private int[] degrade;
    private float fraction;

    private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * @param couleur   couleur du remplissage plein.
     * @param piste     couleur de la piste (la part non remplie).
     */
    public BarreMarvin(@NonNull Context ctx, int couleur, int piste) {
        super(ctx);
        this.couleur = couleur;
        this.piste = piste;
    }

    public final void couleur(int rgb) { this.couleur = rgb; invalidate(); }

    @Override
    public void onDraw(@NonNull Canvas cv) {
        float mi = getHeight() / 2f;
        // The shader is cleared first because the paint is shared, and a gradient left over from
        // the fill would otherwise tint the track.
        peinture.setShader(null);
        // Piste pleine.
        peinture.setColor(piste);
        rect.set(0, 0, getWidth(), getHeight());
        cv.drawRoundRect(rect, mi, mi, peinture);
        // With a fraction of 0 only the track is drawn.
        if (fraction <= 0f) return;
        // Remplissage arrondi, dégradé éventuel.
        peinture.setColor(couleur);
        // The gradient spans the whole width, not just the fill. At 0.5, only the first half of
        // its colours shows. With null positions, the colours are spaced evenly.
        if (degrade != null) peinture.setShader(new LinearGradient(0, 0, (float) getWidth(), 0f, degrade, null, Shader.TileMode.CLAMP));
        rect.set(0, 0, getWidth() * fraction, getHeight());
        cv.drawRoundRect(rect, mi, mi, peinture);
        peinture.setShader(null);
    }

    public final float getFraction() { return fraction; }

    /**
     * Out-of-range values are clamped, so 1.4 becomes 1 and −0.2 becomes 0.
     */
    public final void setFraction(float f) { this.fraction = MathUtils.clamp(f, 0f, 1f); invalidate(); }

    @Nullable
    public final int[] getDegrade() { return degrade; }

    public final void setDegrade(@Nullable int[] c) { this.degrade = c; invalidate(); }

}
