/*
 * Video definitions ranked from SD (1) to UHD (4), so a higher rank is a higher definition;
 * getEntries exposes the values as EnumEntries.
 */
package com.quavolix.app.ui.tv;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum Definition {
    SD(1),
    HD(2),
    FULL_HD(3),
    UHD(4);

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private final int rank;
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    private Definition(int rang) {
        this.rank = rang;
    }

    public final int getRank() {
        return rank;
    }
}
