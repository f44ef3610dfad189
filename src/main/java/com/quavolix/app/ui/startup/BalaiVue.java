/*
 * Custom view that draws a broom swinging like a pendulum over a pale rail, with five twinkling
 * four-point stars around it. A looping ValueAnimator maps each 1600 ms period to a phase from 0
 * to 1 and invalidates the view. onDraw reads that phase to get the swing angle and each star's
 * brightness. All geometry is scaled from the smaller side of the view, so the scene keeps its
 * proportions at any size. The animator runs only while the view is attached to a window.
 */
package com.quavolix.app.ui.startup;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.quavolix.app.ui.marvin.CouleursLogo;

import java.util.List;

import unnamed.ArrayUtils;
import kotlin.Triple;

/**
 * Balai animé : un dessin vectoriel qui s’incline en boucle au-dessus d’un rail.
 *
 * <p>Autour de lui, de petites étoiles clignotent aux couleurs du logo.</p>
 *
 * <p>Dessiné à la main plutôt que chargé en bitmap : netteté à toute densité. L’animation
 * démarre à l’attachement à la fenêtre et s’arrête au détachement.</p>
 */
public final class BalaiVue extends View {

    /** Durée d’une période de l’animation. */
    @Deprecated
    public static final long DUREE_MS = 1600L;

    /** Le balayage ne s’incline jamais au-delà (en degrés). */
    @Deprecated
    public static final double ANGLE_MAX = 16.0;

    /** Position (x, y) et rayon des étoiles, relatifs au plus petit côté. */
    private static final List<Triple> ETOILES = ArrayUtils.listOf(new Triple[]{
        new Triple(-0.36f, 0.10f, 0.035f),
        new Triple(0.33f, 0.16f, 0.045f),
        new Triple(-0.2f, 0.3f, 0.028f),
        new Triple(0.4f, 0.04f, 0.026f),
        new Triple(0.18f, 0.38f, 0.032f),
    });

    /**
     * Animation position in [0, 1], written by the animator listener and read by onDraw.
     */
    private float phase;

    /**
     * Stroke paint shared by the rail, handle, highlight and bristles; each step sets its own
     * width and colour before drawing.
     */
    private final Paint trait;
    /**
     * Fill paint for stars, brush and collar; its colour, alpha and shader are reset at each use.
     */
    private final Paint plein;

    // Chemins réutilisés d’une image à l’autre.
    private final Path brosse;
    private final Path etoile;

    /**
     * Created once here and restarted on every attach.
     */
    private final ValueAnimator anim;

    public BalaiVue(Context context) {
        super(context);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        trait = paint;

        Paint remplissage = new Paint(Paint.ANTI_ALIAS_FLAG);
        remplissage.setStyle(Paint.Style.FILL);
        plein = remplissage;

        brosse = new Path();
        etoile = new Path();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DUREE_MS);
        // Infinite repeat with a linear interpolator gives a steady 0-to-1 ramp; since sin of a
        // full turn is continuous at the wrap, the swing has no jump.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(it -> {
            // invalidate schedules onDraw, which picks up the new phase.
            phase = (Float) it.getAnimatedValue();
            invalidate();
        });
        anim = animator;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        anim.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling on detach stops the update listener from invalidating a view that is no
        // longer shown.
        anim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float s = getWidth();
        float haut = getHeight();
        // Nothing is drawn before layout, while width or height is still zero.
        if (s <= 0f || haut <= 0f) {
            return;
        }
        // Toute la scène se mesure sur le plus petit côté.
        float u = Math.min(s, haut);
        float cx = s / 2f;
        // Le sol un peu au-dessus du bas de la surface.
        float sol = haut * 0.92f;
        // Swing angle in degrees: phase 0.25 gives +16, 0.75 gives −16, and 0 or 0.5 give 0.
        float a = (float) (Math.sin(phase * 2.0f * Math.PI) * 16.0);

        // Le rail, pâle.
        float epaisseurRail = u * 0.018f;
        trait.setStrokeWidth(epaisseurRail);
        CouleursLogo logo = CouleursLogo.INSTANCE;
        // The rail uses the logo's light grey at alpha 70 out of 255.
        trait.setColor(Color.argb(
            70,
            Color.red(logo.getGRIS_CLAIR()),
            Color.green(logo.getGRIS_CLAIR()),
            Color.blue(logo.getGRIS_CLAIR())));
        // The rail spans 0.84 u, centred on the view.
        canvas.drawLine(cx - u * 0.42f, sol, cx + u * 0.42f, sol, trait);

        int i = 0;
        for (Triple e : ETOILES) {
            float x = ((Number) e.getFirst()).floatValue();
            float y = ((Number) e.getSecond()).floatValue();
            float rayon = ((Number) e.getThird()).floatValue();
            // Chaque étoile clignote avec son propre décalage.
            float eclat = (float) Math.abs(Math.sin((i * 0.37f + phase * 2f) * Math.PI));
            int[] arcEnCiel = CouleursLogo.INSTANCE.getARC_EN_CIEL();
            // Colours are taken by index from the logo palette, wrapping with modulo when there
            // are more stars than colours.
            plein.setColor(arcEnCiel[i % arcEnCiel.length]);
            // Alpha runs from 60 when brightness is 0 to 255 when it is 1.
            plein.setAlpha((int) (195f * eclat + 60f));
            // A dim star is 60% of its nominal radius and a bright one is 100%.
            float taille = (0.6f + 0.4f * eclat) * (rayon * u);
            // x is an offset from the centre, and y is measured upward from the ground line.
            dessinerEtoile(
                canvas,
                x * u + cx,
                sol - y * u,
                taille);
            i++;
        }

        // Le manche pend depuis le haut et pivote autour de son ancrage.
        canvas.save();
        float ancrageY = haut * 0.06f;
        // Rotates about the top of the handle at 6% of the height; everything up to restore swings
        // together.
        canvas.rotate(a, cx, ancrageY);

        trait.setStrokeWidth(u * 0.06f);
        trait.setColor(CouleursLogo.INSTANCE.getGRIS_CLAIR());
        trait.setAlpha(255);
        // The handle stops 0.30 u above the ground, leaving room for the brush.
        float basManche = sol - u * 0.30f;
        canvas.drawLine(cx, ancrageY, cx, basManche, trait);
        // Reflet étroit le long du manche.
        trait.setStrokeWidth(epaisseurRail);
        trait.setColor(Color.argb(150, 255, 255, 255));
        float decalageReflet = u * 0.012f;
        float marge = u * 0.03f;
        canvas.drawLine(cx - decalageReflet, ancrageY + marge,
            cx - decalageReflet, basManche - u * 0.04f, trait);

        float hautBrosse = basManche + marge;
        float largeurHaut = u * 0.07f;
        float largeurBas = u * 0.24f;
        // The reused path is cleared of the previous frame's outline.
        brosse.reset();
        brosse.moveTo(cx - largeurHaut, hautBrosse);
        brosse.lineTo(cx + largeurHaut, hautBrosse);
        // Brosse en trapèze aux flancs courbes.
        brosse.quadTo(
            cx + u * 0.2f, sol - u * 0.1f,
            cx + largeurBas, sol);
        brosse.lineTo(cx - largeurBas, sol);
        brosse.quadTo(
            cx - u * 0.2f, sol - u * 0.1f,
            cx - largeurHaut, hautBrosse);
        brosse.close();

        // Dégradé arc-en-ciel du logo.
        plein.setAlpha(255);
        plein.setShader(new LinearGradient(
            cx - largeurBas, 0f, cx + largeurBas, 0f,
            CouleursLogo.INSTANCE.getARC_EN_CIEL(), null, Shader.TileMode.CLAMP));
        canvas.drawPath(brosse, plein);
        // Clearing the shader makes the collar, and the next frame's stars, use plain colour.
        plein.setShader(null);
        // Quelques brins marine.
        trait.setStrokeWidth(u * 0.008f);
        trait.setColor(Color.argb(90, 18, 21, 43));
        // Nine bristles fan out: each one's top is offset 0.014·k·u and its bottom 0.05·k·u, so
        // the outer ones reach ±0.2 u at the ground.
        for (int k = -4; k <= 4; k++) {
            float frange = k * u;
            canvas.drawLine(
                cx + frange * 0.014f, hautBrosse + u * 0.05f,
                cx + frange * 0.05f, sol - decalageReflet, trait);
        }

        // Le col jaune, à la jonction du manche et de la brosse.
        plein.setColor(CouleursLogo.INSTANCE.getJAUNE());
        float demiCol = u * 0.085f;
        float arrondi = u * 0.02f;
        canvas.drawRoundRect(
            cx - demiCol, hautBrosse - u * 0.025f,
            cx + demiCol, hautBrosse + u * 0.035f,
            arrondi, arrondi, plein);
        // Returns to the unrotated canvas saved before the handle was drawn.
        canvas.restore();
    }

    /** Étoile à quatre branches : un losange aux bords courbés vers le centre. */
    private void dessinerEtoile(Canvas canvas, float cx, float cy, float r) {
        // Each quad uses the centre as its control point, pulling the edges inward into a
        // four-point star of radius r.
        etoile.reset();
        etoile.moveTo(cx, cy - r);
        etoile.quadTo(cx, cy, cx + r, cy);
        etoile.quadTo(cx, cy, cx, cy + r);
        etoile.quadTo(cx, cy, cx - r, cy);
        etoile.quadTo(cx, cy, cx, cy - r);
        etoile.close();
        canvas.drawPath(etoile, plein);
    }
}
