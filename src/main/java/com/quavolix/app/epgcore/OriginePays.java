/*
 * Lists the three places a channel's country segment can be read from; getEntries returns the
 * entries list built once from values().
 */
package com.quavolix.app.epgcore;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Depuis quoi le segment pays d'un canal peut se lire.
 */
public enum OriginePays {
    NOM,
    CATEGORIE,
    CHAINE_CONNUE;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());
}
