/*
 * Holds stateless tests used when a record is opened to decide whether a lookup is tried again.
 * The two flag tests read DetailCheckStore.Flags and treat a record as not found only when it has
 * no TMDb id and its status is exactly NOT_FOUND.
 */
package com.quavolix.app.maintenance;

import unnamed.EqualsUtil;

/**
 * Décide si une fiche jugée introuvable par TMDb est retentée, et si une
 * photo introuvable est recherchée de nouveau une fois {@link #DELAI_MS}
 * écoulé.
 */
public final class RegleReessaiALOuverture {

    /** Délai avant de retenter : une semaine. */
    public static final long DELAI_MS = 7L * 24L * 60L * 60L * 1000L;

    public static final RegleReessaiALOuverture INSTANCE = new RegleReessaiALOuverture();

    private RegleReessaiALOuverture() {
    }

    /** @return true si {@code derniereRecherche} est connue et dépasse {@code instant} d'au moins {@link #DELAI_MS}. */
    public static boolean photoPasTrouvee(final long instant, final Long derniereRecherche) {
        return derniereRecherche != null && (derniereRecherche - instant) >= DELAI_MS;
    }

    /** @return true si {@code classe} est vrai, sans identifiant TMDb et avec le statut {@code NOT_FOUND}. */
    public static boolean tmdbPasTrouve(final DetailCheckStore.Flags flags, final boolean classe, final long instant) {
        return classe && flags.getTmdbId() == null && EqualsUtil.areEqual(flags.getTmdbStatus(), "NOT_FOUND");
    }

    /** @return true si {@code classe} est vrai, {@code classeSiBon} faux, sans identifiant TMDb et avec le statut {@code NOT_FOUND}. */
    public static boolean nouvellesRegles(final DetailCheckStore.Flags flags, final boolean classe, final boolean classeSiBon) {
        // Same test as tmdbPasTrouve with classeSiBon added, so a true classeSiBon on its own
        // blocks the retry.
        return classe && !classeSiBon && flags.getTmdbId() == null
            && EqualsUtil.areEqual(flags.getTmdbStatus(), "NOT_FOUND");
    }
}
