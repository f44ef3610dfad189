/*
 * Stateless touch rules for the Looping: how many elements a slide covers, and whether a move
 * passes the touch threshold.
 */
package com.quavolix.app.ui.looping.tactile;

/**
 * La règle pure du toucher Looping (sans View, testable) : le nombre
 * d'éléments que parcourt un glissement, et le seuil du glissement.
 */
public final class RegleDoigt {

    public static final RegleDoigt INSTANCE = new RegleDoigt();

    private RegleDoigt() {
    }

    /**
     * Le nombre d'éléments d'un glissement : un par pas parcouru, de
     * signe opposé au glissement ; aucun si le pas n'est pas positif.
     */
    public int elements(float parcouru, float pas) {
        // The cast truncates toward zero: 250 over a step of 100 gives −2, and −250 gives 2. A
        // step of zero or less returns 0 before any division.
        return pas <= 0f ? 0 : -(int) (parcouru / pas);
    }

    /** Le geste dépasse-t-il strictement le seuil du toucher. */
    public boolean glisse(float parcouru, float seuil) {
        // A move exactly equal to the threshold still counts as a tap.
        return Math.abs(parcouru) > seuil;
    }

}
