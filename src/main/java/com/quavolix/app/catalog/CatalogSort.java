/*
 * The catalogue sort orders by recency, title or year, also exposed as a shared entries list.
 */
package com.quavolix.app.catalog;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum CatalogSort {
    RECENT,
    TITLE,
    YEAR;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
