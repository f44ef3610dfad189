/*
 * Fixed presentation values chosen by whether the device is a phone; the class holds no state.
 */
package com.quavolix.app.ui.common;

import kotlin.Pair;

/**
 * Règles de présentation propres au téléphone.
 */
public final class RegleTexteTelephone {

    /** Facteur de taille du texte. */
    public static final float FACTEUR = 1.0F;

    public static final RegleTexteTelephone INSTANCE = new RegleTexteTelephone();

    private RegleTexteTelephone() {
    }

    /**
     * Returns FACTEUR whatever the flag, so every device gets the same text scale.
     */
    public static float facteur(boolean telephone) {
        return FACTEUR;
    }

    /** Marges verticales du bouton : 0 sur téléphone, -1 sinon. */
    public static int margesVerticalesBouton(boolean telephone) {
        return telephone ? 0 : -1;
    }

    /** Texte sous le projecteur, sauf sur téléphone. */
    public static boolean texteSousProjecteur(boolean telephone) {
        return !telephone;
    }

    /**
     * Zone en paysage : (grand côté, petit côté) de l'écran.
     */
    public static Pair zonePaysage(int ecranLargeur, int ecranHauteur) {
        // The result does not depend on orientation: a 1080x2340 screen and a 2340x1080 screen
        // both give (2340, 1080).
        return new Pair(Math.max(ecranLargeur, ecranHauteur), Math.min(ecranLargeur, ecranHauteur));
    }

}
