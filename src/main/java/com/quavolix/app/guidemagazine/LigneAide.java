/*
 * Pairs one remote-control key with the text describing what it does, for the guide's bottom help
 * bar. The Touche values are the keys the bar can show, and both fields are immutable and
 * non-null.
 */
package com.quavolix.app.guidemagazine;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Une ligne d'aide de la barre du bas du guide : une touche de la
 * télécommande et ce qu'elle fait.
 */
public final class LigneAide {
    public enum Touche {
        GAUCHE_DROITE,
        HAUT_BAS,
        OK,
        RETOUR;

        /**
         * Built once from values(), so getEntries returns the same instance on every call, in
         * declaration order.
         */
        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());
        public static EnumEntries getEntries() { return ENTRIES; }
    }

    private final Touche touche;
    private final String texte;

    /**
     * Both arguments are required; a null key or null text throws NullPointerException at once.
     */
    public LigneAide(Touche touche, String texte) {
        if (touche == null) throw new NullPointerException("touche");
        if (texte == null) throw new NullPointerException("texte");
        this.touche = touche;
        this.texte = texte;
    }

    public final String getTexte() {
        return this.texte;
    }

    public final Touche getTouche() {
        return this.touche;
    }
}
