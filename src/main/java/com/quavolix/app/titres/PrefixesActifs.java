/*
 * Process-wide holder of the learned prefix set, starting as the empty-set sentinel; the volatile
 * field lets every thread that reads it see a replaced set.
 */
package com.quavolix.app.titres;

import java.util.Set;

import unnamed.EmptySets;

public final class PrefixesActifs {
    public static final PrefixesActifs INSTANCE = new PrefixesActifs();
    public static volatile Set<String> appris = EmptySets.EMPTY;

    private PrefixesActifs() {}

    public final Set<String> getAppris() {
        return appris;
    }

    public final void setAppris(Set<String> valeur) {
        appris = valeur;
    }
}
