/*
 * Android-free rules for the phone player's navigation: whether a source needs opening, which view
 * switch to make, and which neighbouring index to move to with wrap-around.
 */
package com.quavolix.app.telephone.lecture;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.EqualsUtil;

/**
 * Le chemin de navigation du lecteur telephone, sans Android.
 */
public final class RegleLecteurTelephone {

    public static final RegleLecteurTelephone INSTANCE;

    public enum Bascule {
        CHANGER_DE_VUE;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    static {
        RegleLecteurTelephone regleLecteurTelephone = new RegleLecteurTelephone();
        INSTANCE = regleLecteurTelephone;
    }

    private RegleLecteurTelephone() {
    }

    /**
     * True only when source differs from dejaVu, so asking to open what is already shown does
     * nothing new.
     */
    public final boolean aOuvrir(String source, String dejaVu) {
        return !EqualsUtil.areEqual(source, dejaVu);
    }

    public final Bascule bascule(boolean lectureEnCours) {
        // lectureEnCours is ignored, and the answer is always CHANGER_DE_VUE.
        return Bascule.CHANGER_DE_VUE;
    }

    // Indice voisin modulo la taille (reste toujours positif), -1 si la liste est vide.
    public static final int voisine(int indiceCourant, int taille, int delta) {
        if (taille <= 0) {
            return -1;
        }
        int somme = indiceCourant + delta;
        int iFloorMod = somme % taille;
        if (iFloorMod == 0) {
            return 0;
        }
        // Example: index 0, size 5 and delta -1 give a sum of -1 and a remainder of -1. The signs
        // of sum and size differ, so 5 is added to give 4. Index 4 with delta +1 gives remainder 0
        // and returns 0.
        return ((somme ^ taille) >= 0) ? iFloorMod : iFloorMod + taille;
    }
}
