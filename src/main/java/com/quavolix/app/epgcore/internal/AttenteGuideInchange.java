/*
 * Decides the wait after an import that changed nothing. Only an unchanged, incomplete import
 * waits, and a watch deadline is active while now is strictly before it. ATTENTE_MS is two hours.
 */
package com.quavolix.app.epgcore.internal;

public final class AttenteGuideInchange {
    public static final AttenteGuideInchange INSTANCE = new AttenteGuideInchange();
    public static final long ATTENTE_MS = 7200000;

    private AttenteGuideInchange() {
    }

    public final boolean aAttendre(IssueImport issue, boolean complet) {
        return issue == IssueImport.OK_INCHANGE && !complet;
    }

    public final boolean enAttente(Long surveilleJusqueA, long maintenant) {
        return surveilleJusqueA != null && maintenant < surveilleJusqueA.longValue();
    }

    public final boolean estUneMiseAJour(IssueImport issue) {
        return issue != IssueImport.OK_INCHANGE;
    }
}
