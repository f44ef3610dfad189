/*
 * Holds one process-wide boolean, volatile so a change on one thread is seen by others; it starts
 * false.
 */
package com.quavolix.app.surveillance;

public final class Secours {

    public static final Secours INSTANCE = new Secours();

    public static volatile boolean reglesAvant = false;

    private Secours() {
    }

    public static final boolean getReglesAvant() {
        return reglesAvant;
    }

    public static final void setReglesAvant(boolean valeur) {
        reglesAvant = valeur;
    }
}
