/*
 * The two kinds of connection; ENTRIES is built once from values().
 */
package com.quavolix.app.connection;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum ConnectionType {
    XTREAM,
    M3U;

    private static final EnumEntries ENTRIES =
        EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
