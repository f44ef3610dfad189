/*
 * Colour helpers shared by the home views. They choose a pictogram colour for each category, pick
 * a default colour from the current theme, replace a colour's alpha, and add a coloured glow
 * behind a TextView's text.
 */
package com.quavolix.app.ui.marvin;

import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavolix.app.ui.common.AppTheme;

import unnamed.ErreurImpossible;

/** Couleurs et effets partagés par les vues de l'accueil. */
public final class AccueilVuesKt {
    /**
     * Couleur du picto d'une catégorie : blanc ou couleur du texte selon le thème pour la TV,
     * une couleur du logo pour les autres.
     * @param being catégorie d'entrée.
     * @return couleur ARGB.
     */
    public static final int couleurPicto(@NonNull RegleAccueil.Picto being) {
        // TV follows the theme, while FILMS, SERIES and REPLAY each map to a fixed logo colour.
        switch (being) {
            case TV:      return getCouleurChoisie();
            case FILMS:   return CouleursLogo.INSTANCE.getVIOLET();
            case SERIES:  return CouleursLogo.INSTANCE.getORANGE();
            case REPLAY:  return CouleursLogo.INSTANCE.getVERT();
            default:
                ErreurImpossible.throwNoBranch();
                return 0;
        }
    }

    /** Couleur choisie : blanc au thème sombre, couleur du texte au thème clair. */
    static final int getCouleurChoisie() {
        // The theme is read on every call, so a theme change takes effect the next time a colour
        // is asked for.
        return AppTheme.INSTANCE.getDark() ? Color.WHITE : MarvinCouleurs.INSTANCE.getTexte();
    }

    /** Même couleur avec l'alpha donné. */
    static final int voile(int rgb, int alpha) {
        // The alpha is passed through without clamping, so callers give a value within 0..255, as
        // lueur does with 190.
        return Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /** Lueur colorée autour du texte d'une vue. */
    static final void lueur(@NonNull TextView etat, int couleur, float rayon) {
        // A zero offset spreads the shadow evenly around the text. Its colour keeps the given RGB
        // at alpha 190.
        etat.setShadowLayer(rayon, 0f, 0f, voile(couleur, 190));
    }
}
