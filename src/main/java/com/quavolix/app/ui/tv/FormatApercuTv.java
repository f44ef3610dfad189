/*
 * Computes the width of a TV preview column. The usable height is scaled to 16:9, the horizontal
 * margin is added, and the result is capped at a share of the screen width.
 */
package com.quavolix.app.ui.tv;

/**
 * Format d'un aperçu de chaîne sur TV : largeur proportionnée à la hauteur disponible
 * au format 16:9, et plafonnée à une part de la largeur d'écran.
 */
public final class FormatApercuTv {

    public static final FormatApercuTv INSTANCE = new FormatApercuTv();

    /** Format 16:9 de la vidéo. */
    private static final int LARGEUR_16 = 16;
    private static final int HAUTEUR_9 = 9;

    /** Part maximale de la largeur d'écran réservée à l'aperçu. */
    private static final float PART_MAX = 0.455f;

    private FormatApercuTv() {}

    /**
     * Largeur de la colonne d'aperçu.
     *
     * @param hauteurLigne     hauteur disponible, en pixels
     * @param margeVerticale   part de la hauteur qui ne revient pas à la vidéo
     * @param margeHorizontale largeur ajoutée à celle de la vidéo
     * @param largeurEcran     largeur totale de l'écran, en pixels
     */
    public final int largeurColonne(int hauteurLigne, int margeVerticale, int margeHorizontale, int largeurEcran) {
        int utile = hauteurLigne - margeVerticale;
        // A negative usable height is treated as zero. Integer division rounds down. For example,
        // a height of 540 with no margins gives 960, and on a 1920-pixel screen the cap of 873
        // (from 873.6) applies.
        int raw = (utile < 0 ? 0 : utile) * LARGEUR_16 / HAUTEUR_9 + margeHorizontale;
        int plafond = (int) (largeurEcran * PART_MAX);
        return raw > plafond ? plafond : raw;
    }
}
