/*
 * Marks direct list ids with a fixed prefix and reverses it: idFor adds the prefix, isDirect tests
 * for it and externalId strips it.
 */
package com.quavolix.app.catalog;

import unnamed.StringUtils;
import unnamed.TextOps;

//  Identifiants des listes directes : l'identifiant externe précédé d'un préfixe.
public final class DirectList {
    public static final DirectList INSTANCE = new DirectList();

    private static final String PREFIX = "__direct__:";

    private DirectList() {
    }

    public static String idFor(String externalId) {
        return PREFIX.concat(externalId);
    }

    public boolean isDirect(String stockId) {
        // A null id is never direct.
        return stockId != null && TextOps.startsWith(stockId, PREFIX, false);
    }

    //  L'identifiant externe, sans le préfixe des listes directes.
    public String externalId(String stockId) {
        // Example: idFor("42") gives __direct__:42, and externalId turns that back into 42.
        return StringUtils.removePrefix(stockId, PREFIX);
    }
}
