/*
 * Lists the four sections of search results, in a fixed order, and exposes them through one cached
 * entry list.
 */
package com.quavolix.app.recherche;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Partie des resultats de recherche.
 */
public enum Partie {
    CHAINES,
    FILMS,
    SERIES,
    GUIDE;

    private static final EnumEntries<Partie> ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries<Partie> getEntries() {
        return ENTRIES;
    }
}
