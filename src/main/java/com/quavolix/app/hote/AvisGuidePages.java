/*
 * Coalesces guide notices so that action runs at most once per scheduled batch. lot() sets prevu
 * under the object lock and posts a task, delayed by attenteAvis applied to dernier and the
 * current time. Any later call to lot() returns at once while prevu is set. When the posted task
 * runs, reinitialiserLot clears prevu, records the time in dernier, and then runs action.
 */
package com.quavolix.app.hote;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Regroupe les avis aux pages du guide : un seul avis programme a la fois, espace selon le dernier.
public final class AvisGuidePages {
    private final Function2 poster;
    private final Function0 maintenant;
    private final Function0 action;
    private long dernier;
    private boolean prevu;

    public AvisGuidePages(Function2 poster, Function0 maintenant, Function0 action) {
        this.poster = poster;
        this.maintenant = maintenant;
        this.action = action;
        // This initial value of dernier is what attenteAvis receives on the first call to lot(),
        // before any batch has run.
        this.dernier = -4611686018427387904L;
    }

    public final void lot() {
        long delaiMs;
        synchronized (this) {
            if (this.prevu) {
                return;
            }
            this.prevu = true;
            delaiMs = ReglesGuideArrierePlan.INSTANCE.attenteAvis(this.dernier, ((Number) this.maintenant.invoke()).longValue());
        }
        // The task is posted outside the lock, so the poster never runs while this object is held.
        this.poster.invoke((Runnable) () -> declencherLot(this), delaiMs);
    }

    // Appele par la tache programmee dans lot().
    public static void declencherLot(AvisGuidePages avisGuidePages) {
        reinitialiserLot(avisGuidePages);
    }

    private static final void reinitialiserLot(AvisGuidePages avisGuidePages) {
        synchronized (avisGuidePages) {
            avisGuidePages.prevu = false;
            avisGuidePages.dernier = ((Number) avisGuidePages.maintenant.invoke()).longValue();
        }
        // action runs after prevu has been cleared and outside the lock, so a lot() call made from
        // inside action schedules a new batch instead of being dropped.
        avisGuidePages.action.invoke();
    }
}
