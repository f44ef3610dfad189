/*
 * Decides whether a network outage lasted long enough to report, using one inclusive duration
 * threshold.
 */
package com.quavolix.app.messages;

/**
 * LA RÈGLE « PLUS DE RÉSEAU » — les chiffres, sans Android.
 *
 * Les coupures brèves ne sont pas des pannes : on ne parle que d'une coupure assez longue.
 */
public final class ReglePanneReseau {

    public static final ReglePanneReseau INSTANCE = new ReglePanneReseau();

    private ReglePanneReseau() {
    }

    /**
     * Le réseau doit avoir été coupé au moins 30 secondes avant qu'on en parle.
     */
    public static final long DUREE_MINI_MS = 30_000L;

    public static final boolean estUnePanne(long dureeMs) {
        // Inclusive: an outage of exactly 30 000 ms counts, 29 999 ms does not.
        return dureeMs >= DUREE_MINI_MS;
    }
}
