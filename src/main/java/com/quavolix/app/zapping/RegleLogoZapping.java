/*
 * Pure calculation with no state: decalage returns a Pair of x and y translations in pixels.
 */
package com.quavolix.app.zapping;

import kotlin.Pair;

/**
 * Où poser le logo du zapping. Le logo est centré dans le conteneur, donc le décalage part du centre. Avec un habillage, il
 * remonte et part vers la gauche d'une fraction de l'écran ; sans habillage, il reste au centre.
 */
public final class RegleLogoZapping {
    // Décalage en fraction de la largeur et de la hauteur de l'écran.
    public static final float DECALAGE_X = -0.16666667F;
    public static final float DECALAGE_Y = -0.15F;
    public static final RegleLogoZapping INSTANCE = new RegleLogoZapping();

    private RegleLogoZapping() {}

    public final Pair decalage(boolean habillage, int largeurEcran, int hauteurEcran) {
        // Example: a 1920 × 1080 screen with habillage gives (-320, -162), and without habillage
        // (0, 0). The literals equal DECALAGE_X and DECALAGE_Y.
        return habillage ? new Pair(largeurEcran * -0.16666667f, hauteurEcran * -0.15f) : new Pair(0.0f, 0.0f);
    }
}
