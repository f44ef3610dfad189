/*
 * The two kinds of connection; ENTRIES is built once from values().
 */
package com.quavolix.app.connection;

import unnamed.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum ConnectionType {
    XTREAM,
    M3U;

    private static final EnumEntries ENTRIES =
        EnumEntriesFactory.entriesOf(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
