/*
 * Holds two helpers for the magazine front page. accentLisible picks an accent colour that stays
 * readable, swapping in the ink colour when both accent and paper are light. touche turns a size
 * into pixels and, on tablets only, raises it to a touch-sized floor.
 */
package com.quavolix.app.guidemagazine;

import android.graphics.Color;

import com.quavolix.app.ui.common.Viewport;

/**
 * Couleur d'accent lisible et taille tactile de la page une du guide magazine.
 */
public final class PageUneMagazineKt {


    // L'accent, sauf quand accent et papier sont tous deux clairs : l'encre le remplace alors.
    public static final int accentLisible(CouleursMagazine couleurs) {
        // Lightness is compared against 0.62. Pure white scores 1.0 and pure black 0.0, so white
        // accent on white paper returns getEncre, while a dark accent keeps itself whatever the
        // paper.
        boolean accentClair = luminance(couleurs.getAccent()) > 0.62;
        boolean papierClair = luminance(couleurs.getPapier()) > 0.62;
        return accentClair && papierClair ? couleurs.getEncre() : couleurs.getAccent();
    }

    // Luminance relative (0..1) d'une couleur.
    private static double luminance(int couleur) {
        // Weighted sum of the 0–255 channels divided by 255. Green weighs most, so pure green
        // scores 0.587 and pure blue only 0.114.
        return (0.299 * Color.red(couleur) + 0.587 * Color.green(couleur) + 0.114 * Color.blue(couleur)) / 255.0;
    }

    // Sur tablette, une cible tactile d'au moins 48 dp.
    public static final int touche(OutilsMagazine outils, int px) {
        if (Viewport.INSTANCE.getTablette()) {
            // The result is the larger of outils.px(px) and 48 × density, truncated to int; at
            // density 2.0 the floor is 96 px.
            return Math.max(outils.px(px), (int) (48.0F * outils.getContext().getResources().getDisplayMetrics().density));
        }
        return outils.px(px);
    }

}
