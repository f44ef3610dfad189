/*
 * Holds the rail's palette and sizing rules: fractional size constants, light and dark color pairs
 * picked by the estSombre flag, and a scale factor that shrinks the rail when its content would
 * not fit. Colors are packed ARGB ints built by the private rgb and argb helpers. The drawables in
 * this package read them through INSTANCE.
 */
package com.quavolix.app.ui.calyne.rail;

import unnamed.MathUtils;

public final class RegleRailCalyne {
    public static final float ECART_RUBRIQUE = 0.004f;
    public static final float ICONE_APPLI = 0.058333334f;
    public static final float LIGNE = 0.054f;
    public static final float MARGE = 0.019444445f;
    public static final float RAYON_FERME = 0.05277778f;
    public static final float RAYON_ICONE = 0.28f;
    public static final float RAYON_OUVERT = 0.041666668f;
    public static final float ROND_PROFIL = 0.055555556f;
    /**
     * INSTANCE must stay declared above the color constants, because they call INSTANCE.rgb during
     * static initialization and would find it null if it came later.
     */
    public static final RegleRailCalyne INSTANCE = new RegleRailCalyne();
    public static final float ECHELLE_CHOIX = 1.04f;
    private static final int INDIGO_HAUT = INSTANCE.rgb(59, 49, 112);
    private static final int INDIGO_BAS = INSTANCE.rgb(30, 27, 75);
    private static final int PASTILLE = INSTANCE.rgb(219, 39, 119);
    public static final float ECART_OUTIL = 0.003f;

    private RegleRailCalyne() {
    }

    /**
     * Compares an estimated width, 0.057 per rubrique plus 0.058 per i, with the room left after a
     * fixed share and 0.014 per tool. If the content overflows, it returns the ratio clamped to
     * [0.7, 1]. For example, 12 rubriques, i = 4 and 4 tools need 0.916 against about 0.737 free,
     * which gives about 0.805.
     */
    public final float echelle(int i, int nRubriques, int nOutils) {
        float largeurMoyenneApercu = (nRubriques * 0.057f) + (i * 0.058000002f);
        float disponible = 1.0f - (0.20677778f + (nOutils * 0.014f));
        if (largeurMoyenneApercu > disponible) {
            return MathUtils.clamp(disponible / largeurMoyenneApercu, 0.7f, 1.0f);
        }
        return 1.0f;
    }

    public final int encreRepos(boolean estSombre) {
        if (estSombre) {
            return rgb(201, 208, 220);
        }
        return rgb(51, 64, 92);
    }

    public final int encreChoix(boolean estSombre) {
        if (estSombre) {
            return rgb(17, 28, 55);
        }
        return rgb(255, 255, 255);
    }

    /**
     * Each mode's pill color is encreChoix of the other mode, so chosen text is dark on white in
     * dark mode and white on dark in light mode.
     */
    public final int piluleChoix(boolean estSombre) {
        if (estSombre) {
            return rgb(255, 255, 255);
        }
        return rgb(17, 28, 55);
    }

    public final int fondCapsule(boolean estSombre) {
        if (estSombre) {
            return argb(235, 17, 20, 25);
        }
        return argb(235, 255, 255, 255);
    }

    public final int contour(boolean estSombre) {
        if (estSombre) {
            return argb(36, 255, 255, 255);
        }
        return argb(20, 17, 28, 55);
    }

    public final int ombre(boolean estSombre) {
        if (estSombre) {
            return argb(140, 0, 0, 0);
        }
        return argb(41, 17, 28, 55);
    }

    public final int verreHaut(boolean estSombre) {
        return argb(estSombre ? 28 : 235, 255, 255, 255);
    }

    public final int verreBas(boolean estSombre) {
        return argb(estSombre ? 10 : 199, 255, 255, 255);
    }

    public final int lisere(boolean estSombre) {
        return argb(estSombre ? 46 : 140, 255, 255, 255);
    }

    public final int voile(boolean estSombre) {
        if (estSombre) {
            return argb(140, 0, 0, 0);
        }
        return argb(71, 17, 28, 55);
    }

    public final int getINDIGO_HAUT() {
        return INDIGO_HAUT;
    }

    public final int getINDIGO_BAS() {
        return INDIGO_BAS;
    }

    public final int getPASTILLE() {
        return PASTILLE;
    }

    private final int rgb(int rouge, int vert, int bleu) {
        return argb(255, rouge, vert, bleu);
    }

    private final int argb(int alpha, int rouge, int vert, int bleu) {
        // Packs each channel into its own byte. An alpha of 128 or more makes the int negative, as
        // Android color ints normally are.
        return (alpha << 24) | (rouge << 16) | (vert << 8) | bleu;
    }
}
