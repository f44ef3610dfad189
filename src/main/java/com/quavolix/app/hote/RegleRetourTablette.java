/*
 * Decides whether a back press falls within DELAI_MS of the previous one; RetourTablette uses this
 * test to show the exit confirmation.
 */
package com.quavolix.app.hote;

/** Fenêtre de confirmation du bouton retour, sur tablette en tactile. */
public final class RegleRetourTablette {
    public static final RegleRetourTablette INSTANCE = new RegleRetourTablette();

    /** Temps laissé pour un deuxième appui après le premier. */
    public static final long DELAI_MS = 3000L;

    private RegleRetourTablette() {}

    /** Vrai si un premier appui a été noté et que le deuxième le suit de DELAI_MS au plus. */
    public final boolean fenetreQuitter(long dernierMs, long maintenantMs) {
        // Zero or less means no first press is recorded, and RetourTablette resets the stored time
        // to 0 after a confirmation.
        if (dernierMs <= 0L) return false;
        long ecoule = maintenantMs - dernierMs;
        // A clock going backwards gives a negative gap and so false. Example: a first press at
        // 10000 and a second at 13000 gives true, while 13001 gives false.
        return 0L <= ecoule && ecoule <= DELAI_MS;
    }
}
