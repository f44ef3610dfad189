/*
 * Holds one fixed value, 60 seconds, returned by secondes on the shared instance.
 */
package com.quavolix.app.moteur;

public final class CibleTresStable {
    public static final CibleTresStable INSTANCE = new CibleTresStable();

    private CibleTresStable() {
    }

    public int secondes() {
        return 60;
    }
}
