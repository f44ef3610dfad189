/*
 * Pure decision rule with no state; the caller passes in every clock value.
 */
package com.quavolix.app.hote;

/**
 * Choix, au démarrage rapide, de laisser les médias en arrière-plan.
 * Pur : les horloges arrivent en paramètres.
 */
public final class RegleDemarrageRapide {

    public static final RegleDemarrageRapide INSTANCE = new RegleDemarrageRapide();

    private RegleDemarrageRapide() {
    }

    /**
     * Vrai si les médias peuvent attendre en arrière-plan.
     */
    public final boolean mediasEnArrierePlan(boolean avantPlan, boolean guardPresent, boolean devraitDifferer, long guardAgeMs, long guardMaxAgeMs) {
        // All four conditions must hold: the app is not in the foreground, a guard exists,
        // deferral is wanted, and the guard is younger than its limit. A guard age exactly equal
        // to the limit gives false.
        return (!avantPlan && guardPresent) && devraitDifferer && guardAgeMs < guardMaxAgeMs;
    }
}
