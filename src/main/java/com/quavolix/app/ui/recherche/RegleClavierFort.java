/*
 * Tells whether a query, trimmed and compared ignoring case, equals one fixed word; null never
 * matches.
 */
package com.quavolix.app.ui.recherche;

import unnamed.StringUtils;

public final class RegleClavierFort {
    public static final RegleClavierFort INSTANCE = new RegleClavierFort();

    private RegleClavierFort() {
    }

    public static boolean demandeForte(final String requete) {
        String n = requete != null ? StringUtils.trim(requete).toString() : null;
        return n != null && n.equalsIgnoreCase("Amazon");
    }
}
