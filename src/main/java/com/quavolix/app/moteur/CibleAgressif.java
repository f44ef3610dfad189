/*
 * Holds one fixed value, 45 seconds, returned by secondes.
 */
package com.quavolix.app.moteur;

public final class CibleAgressif {
    public static final CibleAgressif INSTANCE = new CibleAgressif();

    private CibleAgressif() {
    }

    public int secondes() {
        return 45;
    }
}
