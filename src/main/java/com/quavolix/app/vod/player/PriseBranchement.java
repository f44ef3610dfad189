/*
 * Custom View that draws an animated plug pushed into a wall socket, in a 100 by 60 unit frame
 * that is scaled to fit and centered. demarrer records the start time and posts tic, which
 * invalidates the view and reposts itself every animation frame while actif; onDraw derives
 * everything from the seconds elapsed since debut. The plug travels in until 1.55 s, a glow and a
 * green light fade in from 1.5 s, a burst of rays plays between 1.45 and 1.95 s, and sparks then
 * run along the cable. When stopped, onDraw uses 2.5 s, which shows the final plugged-in state.
 */
package com.quavolix.app.vod.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import unnamed.MathUtils;

/**
 * Petite animation d'une fiche qui s'enfonce dans une prise murale, avec étincelles et voyant vert.
 * Arrêtée, elle montre la fiche branchée.
 */
public final class PriseBranchement extends View {
    private final Paint crayon;
    private final Path chemin;
    private final RectF rect;
    /** Redessine à chaque image tant que l'animation est active. */
    private final Runnable tic;

    /** Début de l'animation, en millisecondes depuis le démarrage. */
    private long debut;
    private boolean actif;

    public PriseBranchement(Context contexte) {
        super(contexte);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.crayon = new Paint(1);
        this.chemin = new Path();
        this.rect = new RectF();
        this.tic = new Runnable() {
            @Override
            public void run() {
                // Checking actif here ends the loop on the next frame even if a callback was
                // already queued when arreter ran.
                if (!PriseBranchement.this.actif) {
                    return;
                }
                PriseBranchement.this.invalidate();
                PriseBranchement.this.postOnAnimation(this);
            }
        };
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the self-reposting loop so it does not keep invalidating a view that is no longer
        // attached.
        arreter();
        super.onDetachedFromWindow();
    }

    public final void arreter() {
        this.actif = false;
        removeCallbacks(this.tic);
    }

    public final void demarrer() {
        if (this.actif) {
            // Ignored while running, so a second call does not restart the timeline from zero.
            return;
        }
        this.actif = true;
        this.debut = SystemClock.uptimeMillis();
        postOnAnimation(this.tic);
    }

    /**
     * Lissage entre 0 et 1, borné, sans rebond ni dépassement.
     */
    private float lisse(float t) {
        final float c = MathUtils.clamp(t, 0.0f, 1.0f);
        // Smoothstep 3c² − 2c³: lisse(0.5) = 0.5 and lisse(0.25) = 0.15625, with zero slope at
        // both ends.
        return (c * c) * (3.0f - (c * 2.0f));
    }

    @Override
    public void onDraw(Canvas toile) {
        toile.getClass();
        // At 2.5 s every phase is over: the plug sits at 71, eclat = lisse(3.33) = 1, and the ray
        // window has passed.
        final float sec = this.actif ? (SystemClock.uptimeMillis() - this.debut) / 1000.0f : 2.5f;
        // Dessin dans un repère de 100 x 60, centré et mis à l'échelle de la vue.
        final float echelle = Math.min(getWidth() / 100.0f, getHeight() / 60.0f);
        toile.save();
        // Example: a 200 by 60 view gives echelle = min(2, 1) = 1, so the 100-unit drawing is
        // shifted 50 px right to center it.
        toile.translate((getWidth() - (100.0f * echelle)) / 2.0f,
                (getHeight() - (60.0f * echelle)) / 2.0f);
        toile.scale(echelle, echelle);

        // The plug's front edge moves from 30 to 66 over the first 1.3 s, then from 66 to 71 over
        // the next 0.25 s, then stays at 71; at 0.65 s it is at 30 + 0.5 × 36 = 48.
        final float prisePx = sec < 1.3f
                ? lisse(sec / 1.3f) * 36.0f + 30.0f
                : sec < 1.55f ? lisse((sec - 1.3f) / 0.25f) * 5.0f + 66.0f : 71.0f;
        final boolean surPrise = sec >= 1.55f;
        // eclat ramps from 0 at 1.5 s to 1 at 1.8 s and scales the glow, the green halo and the
        // spark opacity.
        final float eclat = sec < 1.5f ? 0.0f : lisse((sec - 1.5f) / 0.3f);

        this.crayon.setStyle(Paint.Style.FILL);
        this.crayon.setColor(Color.rgb(28, 32, 44));
        // The wall covers x 76 to 100, and the socket plate starts at 73 so it overlaps the wall's
        // edge.
        toile.drawRect(76.0f, 0.0f, 100.0f, 60.0f, this.crayon);
        this.crayon.setColor(Color.rgb(242, 238, 230));
        this.rect.set(73.0f, 13.0f, 100.0f, 47.0f);
        toile.drawRoundRect(this.rect, 4.0f, 4.0f, this.crayon);
        this.crayon.setColor(Color.rgb(205, 200, 190));
        this.rect.set(73.0f, 13.0f, 77.0f, 47.0f);
        toile.drawRoundRect(this.rect, 2.0f, 2.0f, this.crayon);
        if (eclat > 0.0f) {
            this.crayon.setColor(Color.argb(
                    MathUtils.clamp((int) ((((float) Math.sin(sec * 2.0f * 3.1415927f * 2.2f) * 0.25f)
                            + 0.75f) * (90.0f * eclat)), 0, 255), 255, 214, 64));
            toile.drawCircle(76.0f, 30.0f, eclat * 20.0f, this.crayon);
        }
        // The light turns from grey to green once eclat passes 0.05, shortly after 1.5 s.
        this.crayon.setColor(eclat > 0.05f ? Color.rgb(61, 220, 132) : Color.rgb(150, 150, 150));
        toile.drawCircle(92.0f, 19.0f, 2.4f, this.crayon);
        if (eclat > 0.05f) {
            this.crayon.setColor(Color.argb((int) (120.0f * eclat), 61, 220, 132));
            toile.drawCircle(92.0f, 19.0f, 5.0f, this.crayon);
        }

        // The plug body is 20 units long, so its back edge, where the cable attaches, sits 20
        // units behind the front edge.
        final float emprise = prisePx - 20.0f;
        this.chemin.reset();
        this.chemin.moveTo(emprise, 30.0f);
        // The cable's curve drops slightly as the plug advances, by 0.08 unit for each unit
        // travelled.
        this.chemin.cubicTo(emprise - 14.0f, 30.0f, 16.0f, 42.0f + ((prisePx - 30.0f) * 0.08f),
                4.0f, 52.0f);
        this.crayon.setStyle(Paint.Style.STROKE);
        this.crayon.setStrokeWidth(2.6f);
        this.crayon.setStrokeCap(Paint.Cap.ROUND);
        this.crayon.setColor(Color.rgb(70, 76, 92));
        toile.drawPath(this.chemin, this.crayon);
        if (surPrise) {
            this.crayon.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 3; i++) {
                // Three sparks spaced a third of a cycle apart, each cycle lasting about 1.1 s
                // (0.9 per second); a spark fades as its phase grows and moves back along the
                // cable away from the plug.
                final float phase = ((i / 3.0f) + (sec * 0.9f)) % 1.0f;
                final float px = (emprise - 4.0f) - ((emprise - 6.0f) * phase * 0.55f);
                this.crayon.setColor(Color.argb(
                        MathUtils.clamp((int) ((1.0f - phase) * (200.0f * eclat)), 0, 255), 255, 214, 64));
                final float max = Math.max(emprise, 1.0f);
                // Clamped to x ≥ 2 so sparks stay inside the frame; the max avoids dividing by
                // zero or by a negative emprise.
                toile.drawCircle(px < 2.0f ? 2.0f : px,
                        30.0f + ((1.0f - (px / max)) * 6.0f), 1.6f, this.crayon);
            }
        }

        toile.save();
        // The clip hides any prong part beyond x 76, so the prongs seem to enter the wall; the
        // extra save and restore limit the clip to the prongs.
        toile.clipRect(0.0f, 0.0f, 76.0f, 60.0f);
        this.crayon.setStyle(Paint.Style.FILL);
        this.crayon.setColor(Color.rgb(201, 206, 216));
        for (final float ventousePx : new float[]{25.5f, 34.5f}) {
            this.rect.set(prisePx - 1.0f, ventousePx - 1.9f, prisePx + 10.0f, ventousePx + 1.9f);
            toile.drawRoundRect(this.rect, 1.9f, 1.9f, this.crayon);
        }
        toile.restore();
        this.crayon.setColor(Color.rgb(43, 47, 58));
        this.rect.set(emprise, 19.0f, prisePx, 41.0f);
        toile.drawRoundRect(this.rect, 5.0f, 5.0f, this.crayon);
        this.crayon.setColor(Color.rgb(255, 210, 63));
        // The yellow band covers the rear 3.5 units of the body, from emprise to prisePx − 16.5.
        this.rect.set(emprise, 19.0f, prisePx - 16.5f, 41.0f);
        toile.drawRoundRect(this.rect, 2.0f, 2.0f, this.crayon);
        this.crayon.setColor(Color.argb(70, 255, 255, 255));
        this.rect.set(prisePx - 15.0f, 21.0f, prisePx - 3.0f, 24.0f);
        toile.drawRoundRect(this.rect, 1.5f, 1.5f, this.crayon);

        if (sec >= 1.45f && sec <= 1.95f) {
            // waveP goes from 0 to 1 over the half-second window, lengthening the rays and fading
            // them from alpha 255 to 0.
            final float waveP = (sec - 1.45f) / 0.5f;
            this.crayon.setStyle(Paint.Style.STROKE);
            this.crayon.setStrokeWidth(1.6f);
            this.crayon.setColor(Color.argb(
                    MathUtils.clamp((int) ((1.0f - waveP) * 255.0f), 0, 255), 255, 224, 90));
            for (int i2 = 0; i2 < 9; i2++) {
                final float r1 = (waveP * 6.0f) + 2.0f;
                final float r2 = (waveP * 13.0f) + 5.0f;
                // Nine rays at 10°, 50°, … 330°, 40° apart, centered on the socket face at (75,
                // 30).
                final double ang = ((i2 * 40.0f) + 10.0f) * 3.1415927f / 180.0f;
                toile.drawLine((((float) Math.cos(ang)) * r1) + 75.0f,
                        (((float) Math.sin(ang)) * r1) + 30.0f, (((float) Math.cos(ang)) * r2) + 75.0f,
                        (((float) Math.sin(ang)) * r2) + 30.0f, this.crayon);
            }
        }
        // Matches the save made before the translate and scale, so drawing after this view's
        // onDraw is unaffected.
        toile.restore();
    }
}
