/*
 * Derives the notice shown about seasons from a first flag, a second flag and the episode-response
 * verdict. The retry offer and the retry acceptance both come down to mention returning
 * PAS_DE_REPONSE.
 */
package com.quavolix.app.series;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

// Décisions de mise à jour des saisons d'une série.
public final class MiseAJourSaisons {
    public static final MiseAJourSaisons INSTANCE = new MiseAJourSaisons();

    private MiseAJourSaisons() {
    }

    // Mention affichée à propos des saisons.
    public enum Mention {
        AUCUNE,
        MISE_A_JOUR,
        PAS_DE_REPONSE;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    // La liste gardée est utilisée dès qu'elle contient au moins un élément.
    public final boolean utiliserListeGardee(int i) {
        return i > 0;
    }

    // « Mettre à jour » n'est proposé que lorsque la mention est PAS_DE_REPONSE.
    public final boolean proposerReessai(boolean z, boolean z2, PolitiqueSaisons.Reponse reponse) {
        return mention(z, z2, reponse) == Mention.PAS_DE_REPONSE;
    }

    public final boolean annoncerAJour(boolean z, PolitiqueSaisons.Reponse reponse) {
        // True only when z holds and the verdict is VIDE. An ERREUR or null verdict never
        // announces.
        return z && reponse == PolitiqueSaisons.Reponse.VIDE;
    }

    // Même condition que la proposition de réessai.
    public final boolean accepterReessai(boolean z, boolean z2, PolitiqueSaisons.Reponse reponse) {
        return proposerReessai(z, z2, reponse);
    }

    // Plan du relancement manuel.
    public final SeriesDetailsOnDemand.Plan planReessai() {
        // Builds a new plan on every call, with only the third flag set.
        return new SeriesDetailsOnDemand.Plan(false, false, true, false, false, false);
    }

    /**
     * Checks run in order. A false z gives AUCUNE whatever else holds, and z with z2 gives
     * MISE_A_JOUR. Otherwise only ERREUR gives PAS_DE_REPONSE, so VIDE or null give AUCUNE.
     */
    public final Mention mention(boolean z, boolean z2, PolitiqueSaisons.Reponse reponse) {
        if (!z) {
            return Mention.AUCUNE;
        }
        if (z2) {
            return Mention.MISE_A_JOUR;
        }
        if (reponse != PolitiqueSaisons.Reponse.ERREUR) {
            return Mention.AUCUNE;
        }
        return Mention.PAS_DE_REPONSE;
    }
}
