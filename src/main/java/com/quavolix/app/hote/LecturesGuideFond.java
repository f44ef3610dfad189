/*
 * Holds four immutable yes/no answers about the guide state. The constructor sets them once and
 * the getters read them. A false value can mean a real no, or a check that failed, because
 * lireLecturesGuideFond maps failed checks to false.
 */
package com.quavolix.app.hote;

/**
 * Résultat des lectures de l'état du guide faites en fond.
 */
public final class LecturesGuideFond {
    private final boolean paysDus;
    private final boolean copieDue;
    private final boolean fournisseurEnAttente;
    private final boolean copieAReprendre;

    /**
     * The argument order differs from the getter order: paysDus comes first here, before copieDue.
     */
    public LecturesGuideFond(boolean paysDus, boolean copieDue, boolean fournisseurEnAttente,
                             boolean copieAReprendre) {
        this.paysDus = paysDus;
        this.copieDue = copieDue;
        this.fournisseurEnAttente = fournisseurEnAttente;
        this.copieAReprendre = copieAReprendre;
    }

    /** La copie du jour du guide est à faire. */
    public final boolean getCopieDue() {
        return copieDue;
    }

    /** Le guide du fournisseur attend sa lecture. */
    public final boolean getFournisseurEnAttente() {
        return fournisseurEnAttente;
    }

    /** La copie du guide attend sa reprise. */
    public final boolean getCopieAReprendre() {
        return copieAReprendre;
    }

    /** Des guides publics sont à actualiser. */
    public final boolean getPaysDus() {
        return paysDus;
    }
}
