/*
 * Turns a clock value and a path length into the moving dot's state, with no stored state of its
 * own. dureePassage sets one pass at VITESSE_POINT. position repeats that pass and then PAUSE_MS,
 * forever. opacite fades the dot within FONDU pixels of either end. Callers pass their own time,
 * and the calls can be made in any order.
 */
package com.quavolix.app.ui.looping.commun;

import unnamed.MathUtils;

/**
 * Le courant visuel — vitesse, fondu, boucle, couleurs — réduit à des fonctions
 * pures, sans aucune vue ni horloge : la vue ne fait que dessiner ce que ces
 * fonctions disent, au temps qu'on lui donne.
 */
public final class RegleCourant {
    public static final RegleCourant INSTANCE = new RegleCourant();

    private RegleCourant() {}

    /** Vitesse du signal en pixels/seconde. */
    public static final float VITESSE_POINT = 150f;
    public static final float PERIODE_COULEURS = 900f;
    public static final float TRAIT = 4f;
    /** Longueur du fondu aux deux extrémités, en pixels. */
    public static final float FONDU = 60f;
    public static final float GAINE = 9f;
    public static final int VIOLET = 0xFF8B5CF6;
    public static final int BLEU = 0xFF26B0F0;
    public static final long PAS_MS = 40L;
    /** Pause entre deux passages, boucle infinie. */
    public static final long PAUSE_MS = 1500L;
    public static final long PAS_PETITE_BOX_MS = 66L;

    /** Combien de temps le point met à parcourir la longueur donnée (ms, au moins 1). */
    public final long dureePassage(float ondeLongueur) {
        // For example, 300 px at 150 px/s gives 2000 ms. Any result under 1, including a zero
        // length, becomes 1, so the modulo in position never divides by zero.
        long duree = (long) (ondeLongueur / VITESSE_POINT * 1000f);
        return duree < 1 ? 1L : duree;
    }

    /** Le point traverse en ce moment le graphe donné : où est-il (abscisse) ou la pause (null). */
    public final Float position(long tempsMs, float ondeLongueur) {
        if (ondeLongueur <= 0f) return null;
        long duree = dureePassage(ondeLongueur);
        long cycle = duree + PAUSE_MS;
        // Negative times count as 0. For 300 px the cycle is 3500 ms. At t = 5000, dt is 1500, so
        // x = 300 × 1500 / 2000 = 225. At t = 6000, dt is 2500, which falls in the pause.
        long dt = (tempsMs < 0L ? 0L : tempsMs) % cycle;
        if (dt >= duree) return null; // ici c'est la pause
        return ondeLongueur * dt / duree;
    }

    /** L'opacité du point selon sa distance au début et à la fin du graphe (fondu). */
    public final float opacite(float abscisse, float ondeLongueur) {
        // The distance to the nearer end is divided by FONDU. At x = 30 on 300 px the opacity is
        // 0.5, and at 60 px or more from both ends it is 1.
        float distanceBord = Math.min(abscisse, ondeLongueur - abscisse);
        return MathUtils.clamp(distanceBord / FONDU, 0f, 1f);
    }

    /** Les couleurs traversées quand le signal commence en `couleurBase`, boucle revenant au début. */
    public final int[] couleurs(int couleurBase) {
        // The base colour is repeated last so that a gradient through these four stops ends where
        // it began.
        return new int[] {couleurBase, BLEU, VIOLET, couleurBase};
    }
}
