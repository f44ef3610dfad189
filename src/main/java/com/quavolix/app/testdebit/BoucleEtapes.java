/*
 * Runs once per display frame while the step list is attached and reposts itself. Detaching stops
 * it because run then returns without reposting; onAttachedToWindow starts it again.
 */
package com.quavolix.app.testdebit;

import android.os.SystemClock;

/**
 * Boucle d'animation de la liste des étapes : fait tourner l'anneau en cours tant que la vue
 * est attachée. dt est borné à 100 ms : une image lente ne fait pas sauter l'animation.
 */
public final class BoucleEtapes implements Runnable {
    @Override
    public void run() {
        if (!this.vue.attache) {
            return;
        }
        long t = SystemClock.uptimeMillis();
        long dt = this.vue.dernier == 0 ? 16L : Math.min(100L, t - this.vue.dernier);
        this.vue.dernier = t;
        // 0.36 degrees per millisecond is one full turn per second; a 16 ms frame adds 5.76
        // degrees, and the modulo keeps the angle under 360.
        this.vue.angle = (this.vue.angle + (0.36f * dt)) % 360.0f;
        this.vue.invalidate();
        this.vue.postOnAnimation(this);
    }

    public BoucleEtapes(EcranTestDebit.EtapesView vue) {
        this.vue = vue;
    }

    final EcranTestDebit.EtapesView vue;
}
