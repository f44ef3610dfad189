/*
 * Remembers the scopes seen since the process started, in one static set; nothing is ever removed
 * from it.
 */
package com.quavolix.app.catalog;

import java.util.HashSet;

//  Retient, pour ce lancement du processus, les portées déjà visitées.
public final class FirstVisit {
    public static final FirstVisit INSTANCE = new FirstVisit();

    private static final HashSet<String> seen = new HashSet<>();

    private FirstVisit() {
    }

    //  Vrai le tout premier appel pour cette portée depuis le lancement, faux les suivants.
    public static synchronized boolean firstThisLaunch(String scope) {
        // The method is synchronized because the set is shared; add returns true only if the scope
        // was absent.
        return seen.add(scope);
    }
}
