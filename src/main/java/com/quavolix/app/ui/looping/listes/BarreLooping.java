/*
 * Paints a pill-shaped bar in two passes: a translucent white track over the whole view, then a
 * gradient fill whose length follows fraction. setFraction stores the value and asks for a redraw,
 * and onDraw only reads it.
 */
package com.quavolix.app.ui.looping.listes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.quavolix.app.ui.looping.StyleLooping;

import unnamed.MathUtils;

/** Barre de progression arrondie, remplie d'un dégradé aux couleurs d'accent. */
public final class BarreLooping extends View {
    private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF zone = new RectF();
    private final int accent = StyleLooping.INSTANCE.accent(getContext());
    private final int accent2 = StyleLooping.INSTANCE.accent2(accent);

    private float fraction;

    public BarreLooping(Context context) {
        super(context);
    }

    public float getFraction() {
        return fraction;
    }

    public void setFraction(float fraction) {
        // Values outside [0, 1] are pinned to the nearest end, so the fill never runs past the
        // track.
        this.fraction = MathUtils.clamp(fraction, 0f, 1f);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float hauteur = getHeight();
        float largeur = getWidth();
        if (largeur <= 0 || hauteur <= 0) return;
        // Fond
        peinture.setShader(null);
        peinture.setColor(Color.argb(90, 255, 255, 255));
        zone.set(0, 0, largeur, hauteur);
        canvas.drawRoundRect(zone, hauteur / 2f, hauteur / 2f, peinture);
        // At zero only the track is drawn.
        if (fraction <= 0f) return;
        // Remplissage en dégradé
        peinture.setShader(new LinearGradient(0, 0, largeur, 0, accent, accent2, Shader.TileMode.CLAMP));
        // A fill shorter than the height cannot hold its two round ends. For example, width 200,
        // height 10 and fraction 0.02 give 4, which is raised to 10.
        float remplie = Math.max(largeur * fraction, hauteur); // au moins un rond complet
        zone.set(0, 0, remplie, hauteur);
        canvas.drawRoundRect(zone, hauteur / 2f, hauteur / 2f, peinture);
        peinture.setShader(null);
    }
}
