/*
 * Pure helpers that turn three startup facts into the one-line opening summary: whether the day
 * changed, whether the daily cleanup ran, and the state of the online update. The class holds no
 * state and is reached through INSTANCE. The boolean from nouveauJour fits the first argument of
 * texte.
 */
package com.quavolix.app.telephone.demarrage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import unnamed.ErreurImpossible;

/**
 * Ouverture de l'appli : le bilan consigné trace ce qui s'est ou ne s'est pas fait.
 */
public final class RegleBilanOuverture {
    public static final RegleBilanOuverture INSTANCE = new RegleBilanOuverture();

    /** Vrai si la dernière ouverture mémorisée n'est pas du jour même. */
    public static final boolean nouveauJour(String precedentIso, String aujourdhuiIso) {
        // A null previous date (nothing stored yet) counts as the same day. Dates are compared as
        // plain strings, so both must use the same format for equal days to match.
        return precedentIso != null && !precedentIso.equals(aujourdhuiIso);
    }

    /** Le bilan de l'ouverture, en une ligne. */
    public static final String texte(boolean nouveauJour, boolean menageFait, MiseAJour miseAJour) {
        String contexte = nouveauJour
                ? "Retour dans l'appli un nouveau jour"
                : "Ouverture de l'appli";
        String menage = menageFait
                ? "ménage du jour fait"
                : "ménage déjà fait aujourd'hui (fichiers et journal seulement)";
        String online = null;
        // A null miseAJour makes the switch throw a NullPointerException before any text is built.
        switch (miseAJour) {
            case FAITE: {
                online = "mise à jour du jour faite (chaînes, films et séries)";
                break;
            }
            case DEJA_FAITE: {
                online = "mise à jour du jour déjà faite aujourd'hui";
                break;
            }
            case DESACTIVEE: {
                online = "mise à jour au démarrage désactivée pour cet abonnement";
                break;
            }
            case ARRETEE: {
                online = "mise à jour du jour arrêtée (Passer, ou appli quittée)";
                break;
            }
            case NON_ABOUTIE: {
                online = "mise à jour du jour non aboutie (nouvel essai à la prochaine ouverture)";
                break;
            }
            // Every MiseAJour value has a case above, so this branch is reached only by a constant
            // that has no matching text.
            default: {
                ErreurImpossible.throwNoBranch();
                return null;
            }
        }
        // Example: texte(true, false, DEJA_FAITE) gives "Retour dans l'appli un nouveau jour :
        // ménage déjà fait aujourd'hui (fichiers et journal seulement) ; mise à jour du jour déjà
        // faite aujourd'hui."
        return contexte + " : " + menage + " ; " + online + ".";
    }

    private RegleBilanOuverture() {
    }

    /**
     * L'état de la mise à jour en ligne, reporté dans le bilan d'ouverture.
     */
    public enum MiseAJour {
        FAITE,
        DEJA_FAITE,
        DESACTIVEE,
        ARRETEE,
        NON_ABOUTIE;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

}
