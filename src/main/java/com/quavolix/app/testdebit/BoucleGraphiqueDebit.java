/*
 * Runs once per display frame while the chart is attached, easing both bars and advancing the
 * shimmer phase, then reposts itself. It ends when attache is false and restarts from
 * onAttachedToWindow.
 */
package com.quavolix.app.testdebit;

import android.os.SystemClock;

/**
 * Boucle d'animation du graphique : tant que la vue est attachée, chaque barre rejoint sa
 * position cible en douceur (au rythme du temps réel) et le reflet avance.
 */
public final class BoucleGraphiqueDebit implements Runnable {
    @Override
    public void run() {
        if (!this.graphique.attache) {
            return;
        }
        long t = SystemClock.uptimeMillis();
        // The first frame after attaching uses 16 ms; later gaps are capped at 100 ms, so a stall
        // moves a bar by at most one capped step.
        long dt = this.graphique.dernier == 0 ? 16L : Math.min(100L, t - this.graphique.dernier);
        this.graphique.dernier = t;
        // Exponential easing with a 220 ms time constant: a 16 ms frame gives 1 − e^(−16/220) ≈
        // 0.070, so the bar covers about 7 % of the remaining gap. The share depends only on
        // elapsed time, not on the frame rate.
        float part = 1.0f - ((float) Math.exp((-dt) / 220.0f));
        for (Barre b : this.graphique.barres) {
            float cible = RegleDebit.INSTANCE.positionGraphique(b.getCible());
            b.setAffiche(b.getAffiche() + ((cible - b.getAffiche()) * part));
            // Snaps onto the target once within 0.0008, so the easing ends instead of approaching
            // forever.
            if (Math.abs(cible - b.getAffiche()) < 0.0008f) {
                b.setAffiche(cible);
            }
        }
        // One shimmer pass every 900 ms; the modulo keeps phase in [0, 1).
        this.graphique.phase = (this.graphique.phase + (((float) dt) / 900.0f)) % 1.0f;
        this.graphique.invalidate();
        this.graphique.postOnAnimation(this);
    }

    public BoucleGraphiqueDebit(EcranTestDebit.GraphiqueDebit graphique) {
        this.graphique = graphique;
    }

    final EcranTestDebit.GraphiqueDebit graphique;
}
