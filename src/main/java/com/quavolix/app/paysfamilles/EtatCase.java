/*
 * Plain three-value enum with no data of its own; getEntries returns the entries list cached from
 * values().
 */
package com.quavolix.app.paysfamilles;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/** L'état d'une case : gardée, partiellement gardée ou enlevée. */
public enum EtatCase {
    GARDEE,
    PARTIELLE,
    ENLEVEE;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
