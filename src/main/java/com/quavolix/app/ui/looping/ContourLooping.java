/*
 * Draws a glowing rounded outline around a frame. Companion.poser adds the view to the frame with
 * negative margins equal to getMarge, so the view reaches past the frame on every side and onDraw
 * can paint outside the frame edge. onDraw strokes six translucent accent passes for the halo,
 * then an opaque accent line and a white line, all with corners that follow the frame's radius.
 */
package com.quavolix.app.ui.looping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quavolix.app.ui.marvin.MarvinVues;

import java.util.Objects;

/**
 * Contour lumineux posé autour d'un cadre Looping : un halo d'accent puis un liseré blanc.
 */
public final class ContourLooping extends View {
    private final float rayon;
    private final float epaisseur;
    private final float halo;
    private final Paint trait;
    private final RectF cadre = new RectF();
    private final int accent;

    public ContourLooping(Context contexte, float rayon, float epaisseur, float halo) {
        super(contexte);
        this.rayon = rayon;
        this.epaisseur = epaisseur;
        this.halo = halo;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        trait = p;
        accent = StyleLooping.INSTANCE.accent(contexte);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public float getMarge() {
        // Space needed outside the frame: the widest halo stroke is centred e outside the frame
        // edge with half-width halo + e, so it reaches halo + 2e, exactly this value; e.g. e = 6
        // and halo = 28 give 40.
        return halo + epaisseur * 2f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float m = getMarge();
        float e = epaisseur;

        // Halo en six passes, de la plus large et plus pâle à la plus fine et plus opaque.
        for (int i = 6; i > 0; i--) {
            trait.setColor(accent);
            // Alpha rises by 7 per pass, from 14 for the widest pass (i = 6) to 49 for the
            // narrowest (i = 1), so the overlapping passes stack into a gradient.
            trait.setAlpha(Math.min(255, 14 + (6 - i) * 7));
            trait.setStrokeWidth(i / 6f * halo * 2f + e * 2f);
            // Every halo pass uses one rectangle sitting e outside the frame edge; adding e to the
            // corner radius keeps it concentric with the frame's rounded corners.
            cadre.set(m - e, m - e, getWidth() - m + e, getHeight() - m + e);
            canvas.drawRoundRect(cadre, rayon + e, rayon + e, trait);
        }

        // Trait d'accent, puis liseré blanc à l'intérieur.
        trait.setAlpha(255);
        trait.setStrokeWidth(e);
        trait.setColor(accent);
        cadre.set(m - e * 1.5f, m - e * 1.5f,
                getWidth() - m + e * 1.5f, getHeight() - m + e * 1.5f);
        canvas.drawRoundRect(cadre, rayon + e * 1.5f, rayon + e * 1.5f, trait);
        trait.setColor(StyleLooping.INSTANCE.getContourBlanc());
        cadre.set(m - e * 0.5f, m - e * 0.5f,
                getWidth() - m + e * 0.5f, getHeight() - m + e * 0.5f);
        canvas.drawRoundRect(cadre, rayon + e * 0.5f, rayon + e * 0.5f, trait);
    }

    /** Pose le contour dans le cadre ; voir {@link Companion#poser}. */
    public static ContourLooping poser(FrameLayout cadre, MarvinVues vues, int rayonLooping) {
        return Companion.poser(cadre, vues, rayonLooping);
    }

    public static final class Companion {
        private Companion() {
        }

        public ContourLooping poser(FrameLayout cadre, MarvinVues vues, int rayonLooping) {
            float epaisseur = vues.px(3);
            ContourLooping contour = new ContourLooping(
                    Objects.requireNonNull(cadre.getContext()),
                    vues.px(rayonLooping),
                    epaisseur < 2f ? 2f : epaisseur,
                    vues.px(14)
            );
            // Without this, the frame would clip the parts of the outline that the negative
            // margins place outside its bounds.
            cadre.setClipChildren(false);
            int marge = (int) contour.getMarge();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lp.setMargins(-marge, -marge, -marge, -marge);
            cadre.addView(contour, lp);
            return contour;
        }
    }

    public static final Companion Companion = new Companion();
}
