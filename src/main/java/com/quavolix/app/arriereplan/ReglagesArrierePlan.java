/*
 * Constants read by RegleRythme: the rate, batch length and pause for each level, and the reserve
 * thresholds that choose the level.
 */
package com.quavolix.app.arriereplan;

/** Les réglages du travail de fond, regroupés en un seul endroit. */
public final class ReglagesArrierePlan {
    public static final ReglagesArrierePlan INSTANCE = new ReglagesArrierePlan();

    private ReglagesArrierePlan() {
    }

    // Débits (octets par seconde)
    public static final long DEBIT_NORMAL = 4L * 1024 * 1024;
    public static final long DEBIT_DOUX = 1L * 1024 * 1024;

    // Tours
    public static final long LOT_NORMAL_MS = 100;
    public static final long LOT_DOUX_MS = 50;
    public static final long PAUSE_NORMAL_MS = 100;
    public static final long PAUSE_DOUX_MS = 450;

    // Réglages
    public static final long RELEVE_VALIDE_MS = 5_000;
    public static final long MONTEE_APRES_MS = 10_000;
    /**
     * A reserve of at least 6 s gives DOUX and at least 12 s gives NORMAL; below 6 s, cible
     * returns ARRET.
     */
    public static final long RESERVE_DOUX_MS = 6_000;
    public static final long RESERVE_NORMAL_MS = 12_000;
    public static final long PLEIN_APRES_MS = 5_000;
    public static final long NIVEAU_RELU_MS = 250;
}
