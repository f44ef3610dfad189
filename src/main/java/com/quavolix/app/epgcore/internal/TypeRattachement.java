/*
 * Lists the ways a channel was linked to its guide. TexteBilan.rattachement prints counts for
 * these in its own order, not in this declaration order.
 */
package com.quavolix.app.epgcore.internal;

import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * La manière dont une chaîne de la liste a été reliée à son guide.
 */
public enum TypeRattachement {
    IDENTIFIANT,
    NOM_EXACT,
    NOM_COMPACT,
    NOM_PROCHE,
    CHOIX,
    IDENTIFIANT_PROCHE;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
