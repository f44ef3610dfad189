package com.quavolix.app.recherche;

import unnamed.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Partie des resultats de recherche.
 */
public enum Partie {
    CHAINES,
    FILMS,
    SERIES,
    GUIDE;

    private static final EnumEntries<Partie> ENTRIES = EnumEntriesFactory.of(values());

    public static EnumEntries<Partie> getEntries() {
        return ENTRIES;
    }
}
