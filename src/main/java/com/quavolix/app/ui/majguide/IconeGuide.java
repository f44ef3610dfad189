/*
 * Shows one row's state in the guide update. The view is not focusable and draws in a 28-unit
 * square scaled to its smaller side. setEtat stores the state and invalidates. While the view is
 * attached, a Runnable reposts itself on every animation frame and invalidates only when the view
 * is shown and the state is EN_COURS, which keeps the arc spinning. Detaching stops the loop. The
 * arc angle comes from the time elapsed since construction, not from a frame count, so dropped
 * frames do not slow the spin.
 */
package com.quavolix.app.ui.majguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;

import com.quavolix.app.ui.marvin.CouleursLogo;

import unnamed.ErreurImpossible;

/**
 * Icône d'état d'une ligne de la mise à jour du guide : cercle en attente, arc tournant en
 * cours, disque vert avec coche une fois fait.
 */
public final class IconeGuide extends View {

    /**
     * Colour of the pending ring and of the background ring shown while in progress.
     */
    private final int ligne;
    private final int accent;
    private RegleMiseAJourGuide.EtatLigne etat = RegleMiseAJourGuide.EtatLigne.EN_ATTENTE;
    /**
     * Time reference for the spinning arc. It uses uptimeMillis, the same clock read in onDraw.
     */
    private final long origine = SystemClock.uptimeMillis();

    public IconeGuide(@NonNull Context ctx, int ligne, int accent) {
        super(ctx);
        this.ligne = ligne;
        this.accent = accent;
        setFocusable(false);
    }

    public final RegleMiseAJourGuide.EtatLigne getEtat() {
        return etat;
    }

    public final void setEtat(@NonNull RegleMiseAJourGuide.EtatLigne nouveau) {
        etat = nouveau;
        invalidate();
    }

    /**
     * These paints are reused on every draw. Each state sets the stroke width and colour it needs,
     * so no earlier state's values carry over.
     */
    private final Paint plein = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trait = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cadre = new RectF();

    private final Path coche = new Path();

    {
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeCap(Paint.Cap.ROUND);
        trait.setStrokeJoin(Paint.Join.ROUND);

        // Coche dans un repère 24×24, mise à l'échelle au dessin.
        coche.moveTo(5f, 12.5f);
        coche.lineTo(9.5f, 17f);
        coche.lineTo(19f, 7.5f);
    }

    /**
     * Set on attach and cleared on detach. A frame that is already queued sees false, returns, and
     * does not repost.
     */
    private boolean animee;
    private final Runnable image = new Runnable() {
        @Override
        public void run() {
            if (!animee) return;
            // On ne redessine que si la vue est visible et que la ligne est en cours.
            if (isShown() && getEtat() == RegleMiseAJourGuide.EtatLigne.EN_COURS) invalidate();
            // The Runnable reposts even when it does not invalidate, so the loop runs for as long
            // as the view stays attached, whatever the state.
            postOnAnimation(this);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        animee = true;
        postOnAnimation(image);
    }

    @Override
    public void onDetachedFromWindow() {
        animee = false;
        // The flag is cleared first and the pending frame removed, so no further invalidation is
        // scheduled after detaching.
        removeCallbacks(image);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(@NonNull Canvas cv) {
        // For example, a 56 × 40 view gives 40 / 28 ≈ 1.43. The icon fills the smaller side and
        // stays anchored at the top-left.
        float echelle = Math.min(getWidth(), getHeight()) / 28f;
        cv.save();
        cv.scale(echelle, echelle);
        switch (etat) {
            case FAIT: {
                plein.setColor(CouleursLogo.INSTANCE.getVERT());
                cv.drawCircle(14f, 14f, 14f, plein);
                // Coche du repère 24×24 ramenée à 16 px et centrée dans le disque.
                cv.save();
                // Moving 6 units and then scaling by 2/3 turns the 24-unit path into 16 units
                // centred in the 28-unit disc, since (28 − 16) / 2 = 6.
                cv.translate(6f, 6f);
                float k = 16f / 24f;
                cv.scale(k, k);
                trait.setStrokeWidth(4f);
                trait.setColor(Color.WHITE);
                cv.drawPath(coche, trait);
                cv.restore();
                break;
            }
            case EN_COURS: {
                // Anneau de fond + arc d'un quart de tour qui fait un tour par seconde.
                trait.setStrokeWidth(4f);
                trait.setColor(ligne);
                cv.drawCircle(14f, 14f, 12f, trait);
                // For example, 1250 ms after construction gives 250 % 1000 / 1000 = 0.25, so the
                // arc is turned 90° and starts at −45°.
                float inclinaison = ((SystemClock.uptimeMillis() - origine) % 1000L) / 1000f;
                float balayage = inclinaison * 360f;
                cadre.set(2f, 2f, 26f, 26f);
                trait.setColor(accent);
                // A butt cap keeps the arc's ends square. The cap is set back to ROUND afterwards
                // because the same paint draws the check mark.
                trait.setStrokeCap(Paint.Cap.BUTT);
                cv.drawArc(cadre, -135f + balayage, 90f, false, trait);
                trait.setStrokeCap(Paint.Cap.ROUND);
                break;
            }
            case EN_ATTENTE: {
                trait.setStrokeWidth(3f);
                trait.setColor(ligne);
                cv.drawCircle(14f, 14f, 12.5f, trait);
                break;
            }
            // Only reached if the enum gets a value that none of the cases above handles.
            default:
                ErreurImpossible.throwNoBranch();
                return;
        }
        cv.restore();
    }
}
