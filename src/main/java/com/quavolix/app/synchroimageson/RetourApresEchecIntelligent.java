/*
 * aEvaluer becomes true once 180,000 ms have elapsed without incompatible content. doitRevenir
 * needs mode and source both AUTOMATIQUE, no pending evaluation, the same elapsed time and at
 * least one attempt.
 */
package com.quavolix.app.synchroimageson;

public final class RetourApresEchecIntelligent {
    public static final long FENETRE_MS = 60000L;
    public static final RetourApresEchecIntelligent INSTANCE = new RetourApresEchecIntelligent();
    public static final long DUREE_ESSAI_MS = 180000L;

    private RetourApresEchecIntelligent() {
    }

    public final boolean doitRevenir(ChoixModeSynchro.Voulu voulu, long ecoulee, int tentativesFaites, boolean aEvaluer) {
        return voulu.getMode() == ModeSynchro.AUTOMATIQUE && voulu.getSource() == ChoixModeSynchro.Source.AUTOMATIQUE && !aEvaluer && ecoulee >= DUREE_ESSAI_MS && tentativesFaites > 0;
    }

    public final boolean aEvaluer(long ecoulee, boolean euContenuIncompatible) {
        return !euContenuIncompatible && ecoulee >= DUREE_ESSAI_MS;
    }
}
