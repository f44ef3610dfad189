/*
 * Report categories. getCle() is the key written in JSON type fields and pause maps, and decoding
 * matches it exactly, so stored entries with any other key are dropped.
 */
package com.quavolix.app.rapports;

import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

public enum TypeRapport {
    ERREUR("error"),
    PLANTAGE("crash"),
    INFO("info");

    private final String cle;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    private TypeRapport(String cle) {
        this.cle = cle;
    }

    public final String getCle() {
        return this.cle;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
