package com.quavolix.app.ui.settings;

import unnamed.MathUtils;

/**
 * Position haute d'une ligne, bornée selon la marge et la taille disponible.
 */
public final class PositionLigne {
    public static final PositionLigne INSTANCE = new PositionLigne();

    private PositionLigne() {
    }

    /**
     * The lower bound is twice marge, capped at half of taille, and the upper bound is taille
     * minus three margins but never below the lower bound. For example, marge 10 and taille 100
     * give 20 and 70 for MathUtils.clamp; marge 10 and taille 30 give 15 and 15.
     */
    public final int haut(int position, int marge, int taille) {
        int margeLocale = Math.min(marge * 2, taille / 2);
        int minValeur = margeLocale;
        int minValue = margeLocale;
        int maxValue = Math.max(minValeur, taille - (marge * 3));
        return MathUtils.clamp(position, minValue, maxValue);
    }
}
