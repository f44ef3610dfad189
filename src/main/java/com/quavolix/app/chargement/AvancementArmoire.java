/*
 * Turns loading progress into a bar fraction between 0 and 1, in two phases: the download, then
 * the processing of new entries.
 */
package com.quavolix.app.chargement;

import unnamed.MathUtils;

/**
 * L'avancement affiché pendant le chargement.
 *
 * <p>Le téléchargement occupe 70 %, et l'intégration des nouveautés les 30 %
 * qui restent.
 *
 * <p>Le plafond de 63 % vaut pour le téléchargement sans taille annoncée :
 * cette barre-là n'est qu'une estimation.
 */
public final class AvancementArmoire {

    public static final AvancementArmoire INSTANCE = new AvancementArmoire();

    private AvancementArmoire() {
    }

    /** Part de la barre atteinte à la fin du téléchargement. */
    public static final float FIN_TELECHARGEMENT = 0.7f;

    /** Taille (20 Mo) à laquelle la barre sans taille annoncée atteint la moitié de son plafond. */
    private static final long ECHELLE_SANS_REFERENCE = 20L * 1024 * 1024;
    public static final float PLAFOND_SANS_REFERENCE = 0.63f;

    /** Fait passer la barre de 70 % à 100 % au fil des nouveautés traitées. */
    public static float nouveautes(int traitees, int total) {
        // A total of zero or less returns the end-of-download value instead of dividing. Otherwise
        // 15 of 30 gives 0.7 + 0.3 × 0.5 = 0.85, and the float factor keeps the division from
        // truncating.
        if (total <= 0) return FIN_TELECHARGEMENT;
        return MathUtils.clamp(FIN_TELECHARGEMENT + (1 - FIN_TELECHARGEMENT) * traitees / total, FIN_TELECHARGEMENT, 1f);
    }

    /**
     * @param taille 0 si la taille n'est pas annoncée.
     */
    public static float telechargement(long dejaFait, long taille) {
        if (dejaFait <= 0) return 0f;
        // With a known size, 10 MB of 20 MB gives 0.35.
        if (taille > 0) return MathUtils.clamp(FIN_TELECHARGEMENT * dejaFait / taille, 0f, FIN_TELECHARGEMENT);
        // Without a size, the curve rises toward the ceiling but never reaches it: 20 MB gives
        // 0.315 and 60 MB gives 0.4725.
        return MathUtils.clamp(PLAFOND_SANS_REFERENCE * dejaFait / (dejaFait + ECHELLE_SANS_REFERENCE), 0f, PLAFOND_SANS_REFERENCE);
    }
}
