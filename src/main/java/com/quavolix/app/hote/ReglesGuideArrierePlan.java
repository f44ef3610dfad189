/*
 * Holds timing constants and small pure decisions for the background guide. Callers supply the
 * clocks and flags, and nothing here keeps state.
 */
package com.quavolix.app.hote;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/** Réglages temporels et décisions de cycle de vie du guide en arrière-plan. */
public final class ReglesGuideArrierePlan {
    public static final ReglesGuideArrierePlan INSTANCE = new ReglesGuideArrierePlan();

    public static final long AVIS_MS = 3_000L;
    public static final long ATTENTE_DEMANDE_MS = 1_000L;
    public static final int ESSAIS_DEMANDE = 10;

    public enum Decision {
        RIEN,
        TOUT;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    private ReglesGuideArrierePlan() {}

    /** Temps restant avant la fin de AVIS_MS depuis le premier avis, jamais négatif. */
    public final long attenteAvis(long premierAvisMs, long maintenantMs) {
        // Example: a first notice at 1000 and now at 2500 give 1500; now at 5000 gives -1000,
        // which is clamped to 0.
        long restant = premierAvisMs + AVIS_MS - maintenantMs;
        return restant < 0L ? 0L : restant;
    }

    /** TOUT dès qu'une des trois conditions tient, sinon RIEN. */
    public final Decision decision(boolean changementEnCours, boolean miseAJourEnCours, boolean lectureProtegee) {
        // Any single true flag gives TOUT; there is no partial decision.
        if (changementEnCours || miseAJourEnCours || lectureProtegee) return Decision.TOUT;
        return Decision.RIEN;
    }

    /** Réessaie tant que la condition tient et que ESSAIS_DEMANDE n'est pas atteint. */
    public final boolean reessayerDemande(boolean lectureProtegee, int essailsEnAttente) {
        // The comparison is strict: 9 pending tries allow another, 10 stop it. A false
        // lectureProtegee stops at once.
        return lectureProtegee && essailsEnAttente < ESSAIS_DEMANDE;
    }
}
