/*
 * The three answers a provider can give about its own guide.
 */
package com.quavolix.app.epgcore;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/// L'avis d'un fournisseur sur son guide : il en fournit un, il n'en fournit
/// pas, ou il ne répond pas.

public enum GuideDuFournisseur {
    AVEC_GUIDE,
    SANS_GUIDE,
    NE_REPOND_PAS;

    /**
     * Built once from values(), so getEntries keeps declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
