/*
 * Holds a value read in the background together with a ready flag, both volatile so that another
 * thread sees each write. The pair is not updated atomically, so a writer should set valeur before
 * prete: a reader that sees prete true then also sees that value.
 */
package com.quavolix.app.ui.settings;

/**
 * Valeur lue en fond, avec l'indication qu'elle est prête.
 */
public final class LuEnFond {
    private volatile Object valeur;
    private volatile boolean prete;

    public LuEnFond(Object valeur, boolean prete) {
        this.valeur = valeur;
        this.prete = prete;
    }

    public final boolean getPrete() {
        return this.prete;
    }

    public final Object getValeur() {
        return this.valeur;
    }

    public final void setPrete(boolean prete) {
        this.prete = prete;
    }

    public final void setValeur(Object valeur) {
        this.valeur = valeur;
    }
}
