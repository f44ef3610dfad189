/*
 * A singleton of fixed, opaque logo colours exposed through instance getters. Two arrays group
 * them: one for gradients and for cycling by index modulo length, the other for a header line.
 */
package com.quavolix.app.ui.marvin;

import android.graphics.Color;

/**
 * Couleurs dérivées du logo.
 */
public final class CouleursLogo {

    private CouleursLogo() {}

    public static final CouleursLogo INSTANCE = new CouleursLogo();

    public final int getCORAIL() { return CORAIL; }

    public static final int CORAIL = Color.rgb(225, 101, 110);
    public final int getORANGE() { return ORANGE; }

    public static final int ORANGE = Color.rgb(255, 177, 60);
    public final int getJAUNE() { return JAUNE; }

    public static final int JAUNE = Color.rgb(232, 197, 71);
    public final int getVERT() { return VERT; }

    public static final int VERT = Color.rgb(78, 198, 124);
    public final int getBLEU() { return BLEU; }

    public static final int BLEU = Color.rgb(50, 149, 239);
    public final int getVIOLET() { return VIOLET; }

    public static final int VIOLET = Color.rgb(149, 90, 230);
    public final int getROSE() { return ROSE; }

    public static final int ROSE = Color.rgb(209, 121, 166);
    public final int getGRIS_CLAIR() { return GRIS_CLAIR; }

    public static final int GRIS_CLAIR = Color.rgb(185, 195, 236);
    public final int getFOND() { return FOND; }

    public static final int FOND = Color.rgb(18, 21, 43);
    /**
     * The same array instance is returned to every caller, including GrilleGuideVue and
     * FaisceauDessin, so callers must treat it as read-only.
     */
    public final int[] getARC_EN_CIEL() { return ARC_EN_CIEL; }

    /**
     * Five colours from coral to violet, without JAUNE or ROSE. They are used as a left-to-right
     * gradient and as a palette indexed modulo 5.
     */
    public static final int[] ARC_EN_CIEL = {CORAIL, ORANGE, VERT, BLEU, VIOLET};
    public final int[] getLIGNE_ENTETE() { return LIGNE_ENTETE; }

    /**
     * Seven colours, the five above plus JAUNE and ROSE in their places.
     */
    public static final int[] LIGNE_ENTETE = {CORAIL, ORANGE, JAUNE, VERT, BLEU, VIOLET, ROSE};
}
