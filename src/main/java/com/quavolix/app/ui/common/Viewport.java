/*
 * Holds the display area shared across the app in static volatile fields, computed from the
 * activity's screen. init fills the width, height and vertical margin through zone$app and detects
 * tablets. debutPaysageTelephone overrides the area with the full landscape screen and no margin,
 * and finPaysageTelephone sets everything back to zero. Values read before init, or after
 * finPaysageTelephone until init runs again, are 0.
 */
package com.quavolix.app.ui.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import kotlin.Pair;
import kotlin.Triple;

/**
 * Dimensions de la zone d'affichage, partagées par les vues : largeur,
 * hauteur, marge verticale (barre), mode paysage téléphone et tablette.
 */
public final class Viewport {
    /**
     * Static and volatile so that a write from any thread is visible to every later reader.
     */
    public static volatile int largeur = 0;
    public static volatile int hauteur = 0;
    public static volatile int barre = 0;

    /** Vrai pendant la présentation paysage sur téléphone. */
    public static volatile boolean telephone = false;

    /**
     * Rapport largeur/hauteur minimal de la zone : en dessous, la hauteur est
     * réduite à largeur / FORME_MIN et la zone est centrée verticalement.
     */
    public static final float FORME_MIN = 1.5f;

    /**
     * Tablette : hors mode TV, plus petit côté d'au moins 600dp et écran tactile.
     */
    public static volatile boolean tablette = false;

    public static final Viewport INSTANCE = new Viewport();

    private Viewport() {}

    public static int getLargeur() {
        return largeur;
    }

    public static int getHauteur() {
        return hauteur;
    }

    /** Marge verticale au-dessus et au-dessous de la zone. */
    public static int getBarre() {
        return barre;
    }

    public static boolean getTelephone() {
        return telephone;
    }

    public static boolean getTablette() {
        return tablette;
    }

    /** Calcule la zone à partir de l'écran de l'activité et détecte la tablette. */
    public static void init(Activity hote) {
        Resources arrivee = hote.getResources();
        DisplayMetrics surface = arrivee.getDisplayMetrics();
        Triple rail = zone$app(surface.widthPixels, surface.heightPixels);
        int largeurContent = ((Number) rail.getFirst()).intValue();
        int hauteurContent = ((Number) rail.getSecond()).intValue();
        int barreContent = ((Number) rail.getThird()).intValue();
        largeur = largeurContent;
        hauteur = hauteurContent;
        barre = barreContent;
        // init leaves the telephone flag unchanged.
        Configuration config = arrivee.getConfiguration();
        // UI_MODE_TYPE_MASK keeps only the device-type bits of uiMode, dropping the night-mode
        // bits.
        int modeUI = config.uiMode & Configuration.UI_MODE_TYPE_MASK;
        tablette = (modeUI != Configuration.UI_MODE_TYPE_TELEVISION)
                && config.smallestScreenWidthDp >= 600
                && hote.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
    }

    /**
     * Début de la présentation paysage sur téléphone : largeur = grand côté,
     * hauteur = petit côté de l'écran, sans marge.
     */
    public static void debutPaysageTelephone(Activity hote) {
        Resources r = hote.getResources();
        DisplayMetrics d = r.getDisplayMetrics();
        Pair z = RegleTexteTelephone.INSTANCE.zonePaysage(d.widthPixels, d.heightPixels);
        int largeurPhy = ((Number) z.getFirst()).intValue();
        int hauteurPhy = ((Number) z.getSecond()).intValue();
        largeur = largeurPhy;
        hauteur = hauteurPhy;
        // No margin in this mode: the whole landscape screen is used.
        barre = 0;
        telephone = true;
    }

    /** Fin de la présentation paysage sur téléphone : remet tout à zéro. */
    public static void finPaysageTelephone() {
        largeur = 0;
        hauteur = 0;
        barre = 0;
        telephone = false;
    }

    /** Zone (largeur, hauteur, marge) pour un écran donné. */
    public static Triple zone$app(int largeurEcran, int hauteurEcran) {
        int largeur = largeurEcran;
        int hauteur = hauteurEcran;
        // A height below 1 is treated as 1 to avoid dividing by zero.
        float forme = hauteur < 1 ? 1 : hauteur;
        // Example: 1920x1080 has a ratio of about 1.78 and is returned unchanged with a margin of
        // 0.
        if (largeur / forme >= FORME_MIN) {
            return new Triple(largeur, hauteur, 0);
        }
        // Otherwise the height becomes width / FORME_MIN, at least 1, and the margin splits the
        // rest evenly. For example, 1440x1080 gives a height of 960 and a margin of (1080 - 960) /
        // 2 = 60.
        int largeurM = (int) (largeur / FORME_MIN);
        int largeurFinale = largeurM >= 1 ? largeurM : 1;
        int margeM = (hauteur - largeurFinale) / 2;
        int margeFinale = margeM >= 0 ? margeM : 0;
        return new Triple(largeur, largeurFinale, margeFinale);
    }

}
