/*
 * Appends wire shapes to an existing Path as cubic Bézier segments. Each cubicTo starts from the
 * path's current point, so the caller must already be at (debutX, debutY); these two values only
 * place control points. marge scales every pixel offset, and the sign of dirY picks the side the
 * bends go to.
 */
package com.quavolix.app.ui.looping.commun;

import android.graphics.Path;

/**
 * Le tracé des fils : une courbe qui fait une boucle avant d'arriver, ou une
 * courbe à peine ondulée (bombée) pour ne pas être droite.
 */
public final class TraceFil {
    public static final TraceFil INSTANCE = new TraceFil();

    private TraceFil() {}

    /** Fil avec boucle : trois courbes de Bézier (aller vers la boucle, boucle, arrivée). */
    public final void avecBoucle(Path tracé, float debutX, float debutY, float finX, float finY,
                           float boucleX, float dirY, float amplitude, float marge) {
        float milieuY = (debutY + finY) / 2f;
        // bulle is the loop size in pixels. The curve reaches the loop 0.9 bulle on the dirY side
        // of the mid-height, comes back 0.9 bulle on the other side, then ends at (finX, finY).
        float bulle = amplitude * marge;
        // Grand arc du départ jusqu'au point de la boucle
        float sortieY = milieuY + 0.9f * bulle * dirY;
        tracé.cubicTo(debutX - 70f * marge, 14f * marge * dirY + debutY,
                boucleX + 55f * marge, 1.6f * bulle * dirY + sortieY,
                boucleX, sortieY);
        // La boucle elle-même, de l'autre côté du milieu
        float retourX = boucleX + bulle * 0.35f;
        float arriveeY = milieuY - 0.9f * bulle * dirY;
        tracé.cubicTo(boucleX + bulle * 2.6f, sortieY - 0.4f * bulle * dirY,
                retourX - bulle * 2.6f, arriveeY - 1.1f * bulle * dirY,
                retourX, arriveeY);
        tracé.cubicTo(retourX + 40f * marge, arriveeY - bulle * 1.4f * dirY,
                finX - 80f * marge, 26f * marge * dirY + finY,
                finX, finY);
    }

    /** Segment avec une légère ondulation (bombé). */
    public final void ondule(Path tracé, float debutX, float debutY, float finX, float finY,
                       float bombe, float marge) {
        // The two control points sit at 25% and 70% of the span and are pushed in opposite
        // directions, which gives a soft S. For example, bombe 10 and marge 2 shift the first
        // point by +20 in x and −12 in y.
        float waveBulg = bombe * marge;
        float dx = finX - debutX;
        float dy = finY - debutY;
        tracé.cubicTo(
                debutX + dx * 0.25f + waveBulg, debutY + dy * 0.1f - waveBulg * 0.6f,
                dx * 0.7f + debutX - waveBulg, debutY + dy * 0.9f + waveBulg * 0.6f,
                finX, finY);
    }
}
