package com.quavolix.app.messagesclient;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Where a user-facing message comes from. Each origin carries a display label and a colour stored
 * as a signed ARGB int, both read through getters. getEntries returns the entries built once from
 * values().
 */
public enum OrigineMessage {
    DEMANDE("Suite à votre demande", -10443270),
    EQUIPE("L’équipe TvZapeo", -757066),
    FOURNISSEUR("Votre fournisseur", -680437);

    private static final EnumEntries entries = EnumEntriesFactory.enumEntries(values());

    /** L'étiquette affichée pour cette origine. */
    private final String texte;

    /** Sa couleur (ARGB). */
    private final int couleur;

    OrigineMessage(String texte, int couleur) {
        this.texte = texte;
        this.couleur = couleur;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final int getCouleur() {
        return this.couleur;
    }

    public final String getTexte() {
        return this.texte;
    }
}
