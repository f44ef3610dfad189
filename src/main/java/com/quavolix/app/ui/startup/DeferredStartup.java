/*
 * Holds at most one pending action: defer replaces any earlier one, and take returns it while
 * clearing it, so a second take returns null.
 */
package com.quavolix.app.ui.startup;

import kotlin.jvm.functions.Function0;

/**
 * Démarrage différé : retient une action à exécuter plus tard, consommée une seule fois.
 */
public final class DeferredStartup {

    private Function0 pending;

    /** Retient l’action pour plus tard. */
    public final void defer(Function0 open) {
        this.pending = open;
    }

    /** Vrai tant qu’une action attend. */
    public final boolean hasPending() {
        return pending != null;
    }

    /** Consomme l’action en attente : une seule fois, pas deux. */
    public final Function0 take() {
        Function0 open = this.pending;
        this.pending = null;
        return open;
    }
}
