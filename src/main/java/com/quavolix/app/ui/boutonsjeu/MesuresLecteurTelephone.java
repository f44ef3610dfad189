/*
 * Central table of fixed dp and sp sizes, margins and opacity values for a phone player's
 * controls, plus small helpers that pick the enlarged or regular value depending on whether a
 * button is the main one. margeEntreDp combines the touch-box and disc sizes so that, when each
 * disc is centred in its touch box, a margin of that size between two boxes leaves ECART_DP
 * between the visible discs.
 */
package com.quavolix.app.ui.boutonsjeu;

public final class MesuresLecteurTelephone {

    public static final MesuresLecteurTelephone INSTANCE = new MesuresLecteurTelephone();

    private MesuresLecteurTelephone() {
    }

    public static float tailleSp(float baseSp, float facteur) {
        return baseSp * facteur;
    }

    public static int caseDp(boolean principal) {
        return principal ? TOUCHER_PRINCIPAL_DP : TOUCHER_DP;
    }

    public static int disqueDp(boolean principal) {
        return principal ? BOUTON_PRINCIPAL_DP : BOUTON_DP;
    }

    public static int iconeDp(boolean principal) {
        return principal ? ICONE_PRINCIPAL_DP : ICONE_DP;
    }

    /**
     * Subtracts from ECART_DP half of each side's extra touch area beyond its disc, using integer
     * division. Two regular buttons give 12 - (48-40)/2 - (48-40)/2 = 4, and a main button next to
     * a regular one gives 12 - (56-52)/2 - 4 = 6.
     */
    public static int margeEntreDp(boolean cote_a_principal, boolean cote_b_principal) {
        return (ECART_DP - (caseDp(cote_a_principal) - disqueDp(cote_a_principal)) / 2)
                - (caseDp(cote_b_principal) - disqueDp(cote_b_principal)) / 2;
    }

    public static final int ECART_DP = 12;
    public static final int MARGE_HAUT_DP = 8;
    public static final int MARGE_BAS_DP = 6;
    public static final int MARGE_COTES_DP = 16;

    public static final int BOUTON_DP = 40;
    public static final int BOUTON_PRINCIPAL_DP = 52;
    public static final int TOUCHER_DP = 48;
    public static final int TOUCHER_PRINCIPAL_DP = 56;
    public static final int ICONE_DP = 20;
    public static final int ICONE_PRINCIPAL_DP = 24;

    public static final int LOGO_DP = 32;
    public static final int CURSEUR_DP = 14;
    public static final int BARRE_TOUCHER_DP = 32;
    public static final int PISTE_DP = 4;
    public static final int TEMPS_REMONTE_DP = 8;

    public static final float HEURE_SP = 16.0f;
    public static final float TITRE_SP = 18.0f;
    public static final float LIGNE_SP = 14.0f;
    public static final float TEMPS_SP = 13.0f;
    public static final float ETAT_SP = 15.0f;
    public static final float TEXTE_ICONE_SP = 12.0f;

    public static final int OMBRE_OPACITE = 153;
    public static final int OPACITE_DOUCE = 217;
    public static final float OMBRE_RAYON_DP = 2.0f;

    public static final int DEGRADE_OPACITE = 166;
}
