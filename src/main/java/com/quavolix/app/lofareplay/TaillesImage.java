/*
 * Records each image size as a "widthxheight" string in a bounded list and renders that list as
 * one readable line. noter appends, texte reads and vider resets, and all three share the single
 * list vues.
 */
package com.quavolix.app.lofareplay;

import java.util.ArrayList;

import unnamed.CollectionUtils;
import unnamed.EqualsUtil;

/**
 * Mémoire des dimensions successives de l'image.
 *
 * <p>Cette mémoire ne pilote rien : elle note les tailles vues pour pouvoir
 * montrer l'historique récent.</p>
 */
public final class TaillesImage {

    /** Nombre maximal de tailles retenues (les plus récentes gagnent). */
    private static final int MAXIMUM_RETENU = 6;

    /** Les dernières tailles, d'abord la plus ancienne. Un doublon immédiat est refusé. */
    private final ArrayList<String> vues = new ArrayList<>();

    /**
     * Note une taille d'image, ignore un doublon immédiat, et ne garde que
     * {@link #MAXIMUM_RETENU} tailles.
     */
    public final void noter(int largeur, int hauteur) {
        String taille = largeur + "x" + hauteur;
        // Only the last entry is compared. For example, 800x600 then 800x600 is stored once, but
        // 800x600, 1024x768, 800x600 keeps all three.
        if (EqualsUtil.areEqual(CollectionUtils.lastOrNull(vues), taille)) return;
        // After an add, the loop drops the oldest entries so that at most six remain. A seventh
        // distinct size pushes out the first one.
        vues.add(taille);
        while (vues.size() > MAXIMUM_RETENU) vues.remove(0);
    }

    /** Historique lisible des tailles vues. */
    public final String texte() {
        // An empty list prints "aucune" rather than an empty join.
        String historique = vues.isEmpty() ? "aucune" : CollectionUtils.joinToString(vues, " → ", null, null, null, 62);
        return "tailles vues depuis l'ouverture : ".concat(historique);
    }

    /** Efface l'historique. */
    public final void vider() {
        vues.clear();
    }
}
