/*
 * Filters a version log down to the versions whose list of lines is not empty, keeping their
 * order, and returns them in a separate list.
 */
package com.quavolix.app.aide;

import java.util.ArrayList;
import java.util.List;


/**
 * Les versions qui ont au moins une ligne de texte.
 */
public final class NouveautesTexteKt {

    public static final List<Nouveautes.Version> avecTexte(List<Nouveautes.Version> journal) {
        ArrayList<Nouveautes.Version> acc = new ArrayList<>();
        for (Nouveautes.Version v : journal) {
            if (!v.getLignes().isEmpty()) {
                acc.add(v);
            }
        }
        return acc;
    }
}
