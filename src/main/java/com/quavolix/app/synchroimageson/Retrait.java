/*
 * Removes frames from an interleaved multichannel float signal and smooths the join. The first
 * fade output frames crossfade the signal's opening frames into the frames lying coupe frames
 * later, and everything after is copied straight, so the output has total − coupe frames. maxi
 * gives that same count for a given total.
 */
package com.quavolix.app.synchroimageson;

import unnamed.ErreurImpossible;

/**
 * Retrait de frames dans un signal entrelacé : les {@code coupe} frames qui suivent les
 * {@code fade} premières sont retirées, avec un fondu entre le début et la suite.
 */
public final class Retrait {
    public static final Retrait INSTANCE = new Retrait();

    private Retrait() {}

    public final float[] couper(float[] data, int canaux, int coupe, int fade) {
        int total = data.length / canaux;
        // A frame is canaux consecutive samples. Requiring coupe + fade ≤ total keeps the reads at
        // (f + coupe) and the copy from (coupe + fade) inside data.
        if (canaux > 0 && coupe > 0 && fade > 0 && coupe + fade <= total) {
            int sortieFrames = total - coupe;
            float[] sortie = new float[sortieFrames * canaux];
            // Le fondu sur les premières frames : mélange du début et de la suite après la coupe.
            for (int f = 0; f < fade; f++) {
                // With fade = 3, t runs 0.25, 0.5, 0.75, so neither end of the crossfade is a pure
                // copy of one side.
                float t = (f + 1f) / (fade + 1f);      // poids de la suite, croissant de frame en frame
                for (int c = 0; c < canaux; c++) {
                    float atone = data[f * canaux + c];
                    float vif = data[(f + coupe) * canaux + c];
                    sortie[f * canaux + c] = atone * (1f - t) + vif * t;
                }
            }
            // Le reste, copié tel quel jusqu'à la fin.
            System.arraycopy(data, (coupe + fade) * canaux, sortie, fade * canaux, (sortieFrames - fade) * canaux);
            return sortie;
        }
        ErreurImpossible.throwIllegalState("Failed requirement.");
        return null;
    }

    /**
     * With total = 100 and coupe = 20 this returns 80, the same as sortieFrames in couper.
     */
    public final int maxi(int total, int coupe) {
        return total - coupe;
    }
}
