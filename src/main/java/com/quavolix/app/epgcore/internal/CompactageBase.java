/*
 * Decision rules for compacting the database, free of side effects. decider checks, in order, how
 * recent the last run was, how much space would be reclaimed and, for a full run, free disk and
 * memory. It returns the first Decision that applies, and encoreLeTemps limits a run to one
 * minute.
 */
package com.quavolix.app.epgcore.internal;

/**
 * Regles de decision pour le compactage de la base.
 */
public final class CompactageBase {
    private static final long MO = 1048576L;
    public static final int PAGES_PAR_MORCEAU = 2000;
    public static final long INTERVALLE_MS = 20 * 60 * 60 * 1000L;
    public static final long DUREE_MAX_MS = 60000;
    public static final long A_RENDRE_MIN = 50 * MO;
    public static final long A_RENDRE_MIN_PAR_MORCEAUX = 8 * MO;

    public static final CompactageBase INSTANCE = new CompactageBase();

    private CompactageBase() {}

    /** Decide si la base peut etre compactee maintenant. */
    public final Decision decider(long tailleBase, long aRendre, long libreDisque, long libreMemoire,
            boolean parMorceaux, long dernierMs, long maintenantMs) {
        // Only a past timestamp within the last 20 hours counts; a dernierMs of 0 or one later
        // than now falls through. Example: last run at 1 000 000 and now 1 000 000 + 3 600 000
        // gives DEJA_FAIT.
        if (dernierMs >= 1 && dernierMs <= maintenantMs && maintenantMs - dernierMs < 20 * 60 * 60 * 1000) {
            return Decision.DEJA_FAIT;
        }
        // Chunked runs need less to start: 8 MiB reclaimable is enough with parMorceaux, while a
        // full run needs 50 MiB.
        if (aRendre < (parMorceaux ? A_RENDRE_MIN_PAR_MORCEAUX : A_RENDRE_MIN)) {
            return Decision.PEU_DE_PLACE_A_RENDRE;
        }
        // Chunked runs skip the disk and memory checks below.
        if (parMorceaux) {
            return Decision.COMPACTER;
        }
        // Taille attendue de la base apres compactage.
        long tailleApres = tailleBase - aRendre;
        // Clamped so that an aRendre larger than tailleBase cannot give a negative size.
        if (tailleApres < 0) {
            tailleApres = 0;
        }
        // Example: a 300 MiB base with 100 MiB to reclaim needs at least 200 + 50 = 250 MiB free
        // on disk and 200 + 100 = 300 MiB of free memory.
        if (libreDisque < tailleApres + A_RENDRE_MIN) {
            return Decision.PAS_ASSEZ_DE_PLACE_SUR_LA_TV;
        }
        if (libreMemoire < tailleApres + 100 * MO) {
            return Decision.PAS_ASSEZ_DE_MEMOIRE;
        }
        return Decision.COMPACTER;
    }

    /** Vrai tant que moins d'une minute s'est ecoulee depuis le debut. */
    public final boolean encoreLeTemps(long debutMs, long maintenantMs) {
        return maintenantMs - debutMs < 60000;
    }

    public enum Decision {
        COMPACTER,
        DEJA_FAIT,
        PEU_DE_PLACE_A_RENDRE,
        PAS_ASSEZ_DE_PLACE_SUR_LA_TV,
        PAS_ASSEZ_DE_MEMOIRE
    }
}
