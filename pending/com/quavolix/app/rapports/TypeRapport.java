/*
 * Report categories. getCle() is the key written in JSON type fields and pause maps, and decoding
 * matches it exactly, so stored entries with any other key are dropped.
 */
package com.quavolix.app.rapports;

import unnamed.EnumEntriesFactory;
import unnamed.EnumEntryList;

public enum TypeRapport {
    ERREUR("error"),
    PLANTAGE("crash"),
    INFO("info");

    private final String cle;

    private static final EnumEntryList $ENTRIES = EnumEntriesFactory.entriesOf(values());

    private TypeRapport(String cle) {
        this.cle = cle;
    }

    public final String getCle() {
        return this.cle;
    }

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
