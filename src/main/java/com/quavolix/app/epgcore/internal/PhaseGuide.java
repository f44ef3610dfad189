/*
 * Three guide-loading phases, TOUT, TELECHARGER and LIRE, which getEntries returns as EnumEntries
 * built from values() in declaration order.
 */
package com.quavolix.app.epgcore.internal;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Les phases du chargement des guides.
 */
public enum PhaseGuide {
    TOUT,
    TELECHARGER,
    LIRE;

    private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries<PhaseGuide> getEntries() {
        return ENTRIES;
    }
}
