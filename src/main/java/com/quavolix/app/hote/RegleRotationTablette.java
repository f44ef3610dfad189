/*
 * Pure size comparison that RotationTablette uses to decide whether the activity is recreated.
 */
package com.quavolix.app.hote;

/**
 * Doit-on reconstruire la page après une rotation ?
 *
 * Oui seulement si les nouvelles dimensions sont valides et diffèrent des dimensions courantes.
 */
public final class RegleRotationTablette {
    public static final RegleRotationTablette INSTANCE = new RegleRotationTablette();

    private RegleRotationTablette() {}

    public final boolean redessiner(int largeurCourante, int hauteurCourante, int largeurNouvelle, int hauteurNouvelle) {
        // Non-positive sizes never trigger a rebuild. Example: going from 1080×1920 to 1920×1080
        // returns true.
        if (largeurNouvelle <= 0 || hauteurNouvelle <= 0) return false;
        if (largeurNouvelle == largeurCourante && hauteurNouvelle == hauteurCourante) return false;
        return true;
    }
}
