/*
 * Pure rules for the licence activation screen: which buttons it shows and whether Back closes it,
 * both driven by whether the page may be closed.
 */
package com.quavolix.app.telephone.reglages;

import java.util.List;

import unnamed.CollectionUtils;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.ArrayUtils;

// Quels boutons montrer dans l'activation de la licence, et si « Retour » ferme la page.
public final class RegleActivationTelephone {

    public static final RegleActivationTelephone INSTANCE = new RegleActivationTelephone();

    public static final float HAUTEUR_BOUTON_DP = 52.0f;
    public static final boolean BARRE_BAS = false;

    private RegleActivationTelephone() {
    }

    public enum Bouton {
        ACHETER, DEJA_PAYE, J_AI_PAYE, FERMER, QUITTER;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    public static final List<Bouton> boutons(boolean peutFermer, boolean adminConnecte) {
        // A closable page offers ACHETER and DEJA_PAYE, otherwise only J_AI_PAYE; the list always
        // ends with FERMER for a connected admin or QUITTER otherwise. Example: (true, false)
        // gives ACHETER, DEJA_PAYE, QUITTER.
        return CollectionUtils.plus(peutFermer ? ArrayUtils.listOf(new Bouton[]{Bouton.ACHETER, Bouton.DEJA_PAYE}) : ArrayUtils.listOf(Bouton.J_AI_PAYE), adminConnecte ? Bouton.FERMER : Bouton.QUITTER);
    }

    public static final boolean retourFerme(boolean peutFermer) {
        // Back closes exactly when the page is closable.
        return peutFermer;
    }
}
