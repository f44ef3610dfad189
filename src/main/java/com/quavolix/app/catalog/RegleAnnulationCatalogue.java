/*
 * Decides whether a requested catalog cancellation is written now: only a request not yet written
 * returns true, so it is written once.
 */
package com.quavolix.app.catalog;

public final class RegleAnnulationCatalogue {

    public static final RegleAnnulationCatalogue INSTANCE = new RegleAnnulationCatalogue();

    private RegleAnnulationCatalogue() {
    }

    /** Une annulation demandée n'est écrite ici que si elle ne l'a pas déjà été. */
    public boolean ecrireIci(boolean annulationDemandee, boolean dejaEcrite) {
        return annulationDemandee && !dejaEcrite;
    }
}
