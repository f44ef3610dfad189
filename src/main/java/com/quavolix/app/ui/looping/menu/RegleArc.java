package com.quavolix.app.ui.looping.menu;

import kotlin.Pair;
import unnamed.MathUtils;

/**
 * La règle de l'arc sphérique du Looping : géométrie pure, sans
 * Android, des rubriques posées sur un grand cercle en bas de l'écran.
 */
public final class RegleArc {

    public static final RegleArc INSTANCE = new RegleArc();

    private RegleArc() {
    }

    /** Rayon du cercle de l'arc. */
    public static final float RAYON = 8000f;

    /** Hauteur de la ligne de l'arc depuis le bas. */
    public static final float LIGNE_DEPUIS_BAS = 120f;

    /** Écart de la première rubrique, puis des suivantes. */
    public static final float PREMIER_ECART = 230f;
    public static final float ECART = 98f;

    /** Écart au-delà duquel une rubrique n'est plus dessinée. */
    public static final float ECART_MAX = 7.5f;

    /** Abscisse de la prise de l'arc. */
    public static final float PRISE_X = 40f;

    /**
     * Le décalage horizontal d'une rubrique écartée de N rubriques,
     * signé (négatif = vers la gauche). Continu, à deux pentes.
     */
    public float decalageX(float delta) {
        float d = Math.abs(delta);
        // The slope is 230 up to one rubrique, then 98 per rubrique. Delta 0.5 gives 115, delta
        // 2.5 gives 230 + 1.5 × 98 = 377, and both branches give 230 at 1.
        float m = d <= 1f ? d * PREMIER_ECART : PREMIER_ECART + (d - 1f) * ECART;
        return Math.signum(delta) * m;
    }

    /** La descente (dy) sous la ligne, selon la courbe du cercle. */
    public float descente(float delta) {
        // Capping at 7200 keeps the square root's argument positive; delta 600 gives 8000 − √63
        // 640 000 ≈ 22.5.
        float d = Math.min(Math.abs(delta), RAYON - 800f);
        return RAYON - (float) Math.sqrt(RAYON * RAYON - d * d);
    }

    /** L'inclinaison de l'étiquette (degrés) le long du cercle. */
    public float inclinaison(float delta) {
        // Clamping keeps asin defined; delta 4000 gives asin(0.5), which is 30 degrees.
        double u = MathUtils.clamp(delta / RAYON, -1d, 1d);
        return (float) Math.toDegrees(Math.asin(u));
    }

    /** L'opacité d'une rubrique : nulle pour l'active et au-delà de ECART_MAX. */
    public float opacite(float delta) {
        float d = Math.abs(delta);
        // The active rubrique (under 0.5) and those beyond 7.5 get 0, and neighbours up to 1 stay
        // at 1. Each further step loses 0.06, so 4 gives 0.82 and 7.5 gives 0.61, never below 0.6.
        if (d < 0.5f) return 0f;
        if (d > ECART_MAX) return 0f;
        float t = d - 1f;
        t = t < 0f ? 0f : t; // la voisine : pleine
        return MathUtils.clamp(1f - t * 0.06f, 0.6f, 1f);
    }

    /** La ligne Y de la rubrique pour sa position le long de la ronde. */
    public float ligneY(float hauteur, float delta) {
        // Adding the descent moves the point lower, since screen Y grows downward.
        return hauteur - LIGNE_DEPUIS_BAS + descente(delta);
    }

    /** La prise (x, y) de l'arc pour une largeur et une hauteur données. */
    public Pair prise(float largeur, float hauteur) {
        Float x = PRISE_X;
        // For a 1920 × 1080 screen the delta is −920 and the descent is about 53.1, so y ≈ 1013.1.
        Float y = ligneY(hauteur, PRISE_X - largeur / 2f);
        return new Pair(x, y);
    }

    /** Une rubrique écartée de plus de ECART_MAX n'est pas dessinée. */
    public boolean visible(float delta) {
        return Math.abs(delta) <= ECART_MAX;
    }

    /** L'index de la rubrique active borné à la liste. */
    public int borner(int index, int total) {
        // An empty list gives 0; otherwise index 12 of 9 becomes 8.
        if (total <= 0) return 0;
        return MathUtils.clamp(index, 0, total - 1);
    }

}
