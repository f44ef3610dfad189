/*
 * Draws an animated cinema projector inside the largest square centred in the view. A repeating
 * 1000 ms ValueAnimator only triggers invalidate() on each tick. onDraw then computes elapsed
 * seconds from System.nanoTime() minus debut, so the motion follows real time rather than the
 * animator's fraction. Shapes are painted back to front: beam and dust, feet, film strands, two
 * reels, then body, lens and logo. All of them share one Paint, Path and RectF. The loop runs
 * after demarrer() and stops on arreter() or when the view is detached.
 */
package com.quavolix.app.vod.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.quavolix.app.R;

import unnamed.MathUtils;

/**
 * Projecteur de cinéma animé, dessiné à la main : bobines qui tournent, faisceau qui pulse
 * et poussières qui dérivent. L'animation boucle sur une phase de 1000 ms et s'arrête dès que
 * la vue quitte la fenêtre.
 */
public final class ProjecteurCinema extends View {

    /**
     * Shared by every helper, each of which sets its own style, colour and shader because the
     * previous helper leaves them changed.
     */
    private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chemin = new Path();
    private final RectF cadre = new RectF();
    /**
     * Null when getDrawable returns null; the body then shows only its white disc without a logo.
     */
    private final Drawable logo;
    private final ValueAnimator animateur;
    /**
     * Start time in nanoseconds, set by demarrer(); onDraw measures elapsed seconds from it.
     */
    private long debut;

    public ProjecteurCinema(Context context) {
        super(context);
        Drawable brut = context.getDrawable(R.drawable.ic_quavolix);
        this.logo = brut != null ? brut.mutate() : null;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(1000);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        // The animated value is never read; each tick only requests a redraw.
        a.addUpdateListener(animation -> invalidate());
        this.animateur = a;
    }

    @Override public void onDraw(Canvas canvas) {
        // d is the side of the square drawing area; for example, a 400×300 view gives d = 300 and
        // a horizontal offset of 50 in the translate below.
        float d = Math.min(getWidth(), getHeight());
        // Nothing is drawn until layout gives the view a non-zero size.
        if (d <= 0) return;
        float temps = (System.nanoTime() - debut) / 1_000_000_000f;
        canvas.save();
        canvas.translate((getWidth() - d) / 2f, (getHeight() - d) / 2f);
        dessinerFaisceau(canvas, d, temps);
        dessinerPied(canvas, d);
        dessinerPellicule(canvas, d);
        // The reels turn 150 degrees per second, so one full turn takes 2.4 s.
        float rotation = temps * 150f;
        dessinerBobine(canvas, d, 0.245f, 0.335f, 0.145f, rotation);
        // The second reel is offset by 20 degrees so the two perforation patterns don't line up.
        dessinerBobine(canvas, d, 0.535f, 0.335f, 0.145f, rotation + 20f);
        dessinerCorps(canvas, d);
        canvas.restore();
    }

    /** Le faisceau pulse doucement et les poussières s'en échappent. */
    private void dessinerFaisceau(Canvas canvas, float d, float temps) {
        // Opacity oscillates at 8 Hz between 0.64 and 1.0, which makes the beam alpha a range from
        // 108 to 170; the clamp keeps it within 0..255.
        float opacite = 0.82f + 0.18f * (float) Math.sin(temps * (float) (2 * Math.PI) * 8f);
        int a = MathUtils.clamp((int) (170 * opacite), 0, 255);
        chemin.reset();
        // A trapezoid that starts at the lens (x = 0.80 d) and widens to the full right edge of
        // the square.
        chemin.moveTo(0.80f * d, 0.665f * d);
        chemin.lineTo(d, 0.20f * d);
        chemin.lineTo(d, d);
        chemin.lineTo(0.80f * d, 0.735f * d);
        chemin.close();
        peinture.setStyle(Paint.Style.FILL);
        // The horizontal gradient fades from alpha a at 0.80 d to transparent at 0.97 d, and CLAMP
        // keeps it transparent beyond that.
        peinture.setShader(new LinearGradient(0.80f * d, 0f, 0.97f * d, 0f,
                Color.argb(a, 255, 244, 205), Color.argb(0, 255, 244, 205), Shader.TileMode.CLAMP));
        canvas.drawPath(chemin, peinture);
        // The shader is removed so the dust circles and the later shapes use the plain colour.
        peinture.setShader(null);
        for (int i = 0; i < 7; i++) {
            // Seven particles, a seventh of a cycle apart, drift through the beam, with one cycle
            // taking about 2.86 s; at temps = 0, particle 3 has phase 0.429 and x = 0.893 d.
            float phase = (i * 0.143f + temps * 0.35f) % 1f;
            float y = d * (0.70f + 0.19f * (float) Math.sin(temps * 1.3f + i * 2.1f) * phase);
            float x = d * (0.82f + 0.17f * phase);
            // Particles fade as they advance: alpha 200 at phase 0, down to 0 at phase 1.
            peinture.setColor(Color.argb((int) (200 * (1f - phase)), 255, 250, 225));
            canvas.drawCircle(x, y, d * 0.006f, peinture);
        }
    }

    /** Deux brins de pellicule descendent des bobines vers le corps. */
    private void dessinerPellicule(Canvas canvas, float d) {
        peinture.setStyle(Paint.Style.STROKE);
        peinture.setStrokeWidth(0.018f * d);
        peinture.setColor(Color.rgb(0x1E, 0x20, 0x28));
        chemin.reset();
        // The strands start at the bottom edge of the reels (0.335 d + 0.145 d = 0.48 d) and end
        // below the body's top at 0.52 d, where the body drawn later covers them.
        float hautY = 0.48f * d;
        chemin.moveTo(0.245f * d, hautY);
        chemin.lineTo(0.245f * d, 0.58f * d);
        chemin.moveTo(0.535f * d, hautY);
        chemin.lineTo(0.535f * d, 0.58f * d);
        canvas.drawPath(chemin, peinture);
    }

    private void dessinerBobine(Canvas canvas, float d, float cx, float cy, float rayonRatio, float rotation) {
        float x = cx * d;
        float y = cy * d;
        float rayon = rayonRatio * d;
        peinture.setStyle(Paint.Style.FILL);
        peinture.setColor(Color.rgb(0x1E, 0x20, 0x28));
        // A filled disc, then a stroked ring of the same radius on top of it.
        canvas.drawCircle(x, y, rayon, peinture);
        // Liseré clair sur le bord de la bobine.
        peinture.setStyle(Paint.Style.STROKE);
        peinture.setStrokeWidth(0.014f * d);
        peinture.setColor(Color.rgb(0xDC, 0xE0, 0xE8));
        canvas.drawCircle(x, y, rayon, peinture);
        // Les perforations : cinq trous régulièrement espacés, animés par la rotation.
        canvas.save();
        // Only the perforations are drawn inside this rotation about the reel centre; the restore
        // below keeps the rotation from affecting the hub and the later shapes.
        canvas.rotate(rotation, x, y);
        peinture.setStyle(Paint.Style.FILL);
        peinture.setColor(Color.rgb(0xDC, 0xE0, 0xE8));
        for (int i = 0; i < 5; i++) {
            // The five holes sit 72 degrees apart, centred at 0.58 of the reel radius, each 0.20
            // of the reel radius wide.
            float angle = (float) Math.toRadians(72 * i);
            canvas.drawCircle(x + (float) Math.cos(angle) * rayon * 0.58f,
                    y + (float) Math.sin(angle) * rayon * 0.58f, rayon * 0.20f, peinture);
        }
        canvas.restore();
        // The hub is drawn after the restore; being centred, it looks the same at any angle.
        peinture.setColor(Color.rgb(0xDC, 0xE0, 0xE8));
        canvas.drawCircle(x, y, rayon * 0.14f, peinture);
    }

    private void dessinerCorps(Canvas canvas, float d) {
        // Le corps du projecteur.
        cadre.set(0.12f * d, 0.52f * d, 0.66f * d, 0.88f * d);
        peinture.setStyle(Paint.Style.FILL);
        peinture.setColor(Color.rgb(0x30, 0x36, 0x48));
        // The body spans x from 0.12 d to 0.66 d, and the lens housing below starts exactly at its
        // right edge.
        canvas.drawRoundRect(cadre, 0.04f * d, 0.04f * d, peinture);
        peinture.setStyle(Paint.Style.STROKE);
        peinture.setStrokeWidth(0.012f * d);
        peinture.setColor(Color.rgb(0x78, 0x82, 0x9C));
        canvas.drawRoundRect(cadre, 0.04f * d, 0.04f * d, peinture);
        // L'objectif, côté droit, et sa lentille.
        cadre.set(0.66f * d, 0.64f * d, 0.77f * d, 0.76f * d);
        peinture.setStyle(Paint.Style.FILL);
        peinture.setColor(Color.rgb(0x24, 0x28, 0x36));
        canvas.drawRoundRect(cadre, 0.02f * d, 0.02f * d, peinture);
        peinture.setColor(Color.rgb(0xFF, 0xF4, 0xCD));
        // This lens circle covers the beam's narrow end at x = 0.80 d, so the beam appears to
        // leave the lens.
        canvas.drawCircle(0.79f * d, 0.70f * d, 0.052f * d, peinture);
        peinture.setStyle(Paint.Style.STROKE);
        peinture.setStrokeWidth(0.012f * d);
        peinture.setColor(Color.rgb(0x78, 0x82, 0x9C));
        canvas.drawCircle(0.79f * d, 0.70f * d, 0.052f * d, peinture);
        // Le disque central qui porte le logo.
        peinture.setStyle(Paint.Style.FILL);
        peinture.setColor(Color.WHITE);
        canvas.drawCircle(0.39f * d, 0.70f * d, 0.105f * d, peinture);
        // The stroke width is still the 0.012 d set for the lens outline.
        peinture.setStyle(Paint.Style.STROKE);
        peinture.setColor(Color.rgb(0x78, 0x82, 0x9C));
        canvas.drawCircle(0.39f * d, 0.70f * d, 0.105f * d, peinture);
        if (logo != null) {
            // The logo is a square 0.16 d wide inside the 0.21 d disc; the int casts truncate its
            // bounds.
            int marge = (int) (0.08f * d);
            int cx = (int) (0.39f * d);
            int cy = (int) (0.70f * d);
            logo.setBounds(cx - marge, cy - marge, cx + marge, cy + marge);
            logo.draw(canvas);
        }
    }

    /** Deux pieds et le socle. */
    private void dessinerPied(Canvas canvas, float d) {
        peinture.setStyle(Paint.Style.FILL);
        peinture.setColor(Color.rgb(0x46, 0x4C, 0x5C));
        cadre.set(0.20f * d, 0.86f * d, 0.26f * d, 0.95f * d);
        canvas.drawRoundRect(cadre, 0.01f * d, 0.01f * d, peinture);
        cadre.set(0.50f * d, 0.86f * d, 0.56f * d, 0.95f * d);
        canvas.drawRoundRect(cadre, 0.01f * d, 0.01f * d, peinture);
        // The base overlaps the lower part of both feet (0.93 d to 0.95 d).
        cadre.set(0.16f * d, 0.93f * d, 0.60f * d, 0.965f * d);
        canvas.drawRoundRect(cadre, 0.015f * d, 0.015f * d, peinture);
    }

    public final void demarrer() {
        // The isStarted check makes repeated calls harmless: they neither restart the animator nor
        // reset debut.
        if (!animateur.isStarted()) {
            debut = System.nanoTime();
            animateur.start();
        }
    }

    public final void arreter() {
        animateur.cancel();
        // One last redraw after the cancel; no further frames are requested.
        invalidate();
    }

    @Override public void onDetachedFromWindow() {
        // Cancelled on detach so the animator stops invalidating a view that is no longer in a
        // window.
        animateur.cancel();
        super.onDetachedFromWindow();
    }
}
