/*
 * The possible outcomes of one guide import, from success to error.
 */
package com.quavolix.app.epgcore.internal;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/** Ce qui est arrivé lors d'un import. */
public enum IssueImport {
    OK,
    OK_INCHANGE,
    OK_COUPE,
    ANNULE,
    SANS_OBJET,
    AUCUN_PROGRAMME,
    AUCUNE_CHAINE,
    ERREUR;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
