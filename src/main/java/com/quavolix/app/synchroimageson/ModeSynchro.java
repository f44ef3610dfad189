/*
 * Modes are stored by name(), so renaming a constant makes stored values unreadable.
 */
package com.quavolix.app.synchroimageson;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum ModeSynchro {
    AUTOMATIQUE,
    TUNNEL,
    INTELLIGENT;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
