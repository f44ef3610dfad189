/*
 * Decides when a batch of lines should be committed, either on size alone or on elapsed time once
 * it holds at least one line.
 */
package com.quavolix.app.epgcore.internal;

/**
 * Décide quand valider un lot de lignes.
 */
public final class LotCourt {

    public static final LotCourt INSTANCE = new LotCourt();

    /** Volume à partir duquel un lot est validé sans condition de durée. */
    public static final int LIGNES = 5_000;

    /** Durée à partir de laquelle un lot non vide est validé. */
    public static final long DUREE_MS = 300L;

    public static final int REGARDER = 100;

    private LotCourt() {
    }

    /**
     * Vrai lorsque le lot a atteint {@link #LIGNES} lignes, ou lorsqu'il est non vide et a duré au moins
     * {@link #DUREE_MS}.
     */
    public boolean aValider(int lignes, long dureeMs) {
        // 5,000 lines at 0 ms gives true, 10 lines at 300 ms gives true, 10 lines at 299 ms gives
        // false, and 0 lines is always false.
        return lignes >= LotCourt.LIGNES || lignes > 0 && dureeMs >= LotCourt.DUREE_MS;
    }
}
