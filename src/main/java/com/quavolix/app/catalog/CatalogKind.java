/*
 * The three catalogue kinds; CatalogFilter also uses their names as store names.
 */
package com.quavolix.app.catalog;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum CatalogKind {
    LIVE,
    MOVIE,
    SERIES;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
