/*
 * Gives the fixed background colours of the programme sheet for the dark or light theme, as a
 * stateless singleton. FondCalyne uses the top and bottom colours for its gradient and the accent
 * opacity for its halo; couleurReflet gives an average poster colour its reflection opacity.
 * moyenne computes that average from pixels, and the private helpers pack and unpack ARGB channels
 * with shifts.
 */
package com.quavolix.app.ui.calyne.fond;

/**
 * Couleurs du fond de la fiche selon le thème.
 */
public final class RegleFondCalyne {

    public static final RegleFondCalyne INSTANCE = new RegleFondCalyne();

    private RegleFondCalyne() {}

    /**
     * Couleur du haut du dégradé.
     */
    public final int couleurHaut(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = argb(255, 19, 22, 28);
        } else {
            resultatCodegen = argb(255, 255, 255, 255);
        }
        return resultatCodegen;
    }

    /**
     * Couleur du bas du dégradé, aussi peinte quand le fond n'a pas de taille.
     */
    public final int couleurBas(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = argb(255, 11, 13, 16);
        } else {
            resultatCodegen = argb(255, 243, 245, 249);
        }
        return resultatCodegen;
    }

    /**
     * Opacité du halo d'accent.
     */
    public final int alphaAccent(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = 38;
        } else {
            resultatCodegen = 26;
        }
        return resultatCodegen;
    }

    /**
     * Opacité du reflet de l'affiche.
     */
    public final int alphaReflet(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = 48;
        } else {
            resultatCodegen = 33;
        }
        return resultatCodegen;
    }

    /**
     * Couleur de l'affiche avec l'opacité du reflet.
     */
    public final int couleurReflet(int couleur, boolean sombre) {
        // The incoming alpha is discarded and replaced, so an opaque average becomes alpha 48 in
        // the dark theme and 33 in the light one.
        return argb(alphaReflet(sombre), rouge(couleur), vert(couleur), bleu(couleur));
    }

    /**
     * Couleur moyenne opaque des pixels assez visibles (alpha d'au moins 16) ; null s'il n'y en a aucun.
     */
    public final Integer moyenne(int[] pixels) {
        int score = 0;
        long rouge = 0L;
        long vert = 0L;
        long bleu = 0L;
        Integer resultat = null;
        for (int pixel : pixels) {
            // The unsigned shift reads alpha as 0–255 even when the int is negative; pixels with
            // alpha below 16 are left out of the average.
            if (pixel >>> 24 >= 16) {
                rouge += rouge(pixel);
                vert += vert(pixel);
                bleu += bleu(pixel);
                score++;
            }
        }
        // With no visible pixel, for example a fully transparent poster, there is no colour to
        // return.
        if (score == 0) {
            resultat = null;
        } else {
            // Sums are kept in longs and divided with truncation: red values 200 and 101 give 301
            // / 2 = 150.
            rouge /= score;
            vert /= score;
            bleu /= score;
            resultat = argb(255, (int) rouge, (int) vert, (int) bleu);
        }
        return resultat;
    }

    private final int argb(int alpha, int rouge, int vert, int bleu) {
        // Channels are not masked, so each argument must already lie in 0–255; alpha 255 makes the
        // packed int negative, as expected for opaque colours.
        return (alpha << 24) | (rouge << 16) | (vert << 8) | bleu;
    }

    private final int rouge(int couleur) {
        // Shifting then masking with 255 isolates one channel and ignores the sign bits brought in
        // by alpha.
        return (couleur >> 16) & 255;
    }

    private final int vert(int couleur) {
        return (couleur >> 8) & 255;
    }

    private final int bleu(int couleur) {
        return couleur & 255;
    }
}
