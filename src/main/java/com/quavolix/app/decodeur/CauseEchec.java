/*
 * Lists three decoder failure causes, each carrying a fixed French description returned by
 * getTexte, with the entries object built once from values().
 */
package com.quavolix.app.decodeur;

import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

public enum CauseEchec {
    FORMAT("échec du format"),
    OUVERTURE("le décodeur ne s'ouvre pas"),
    OCCUPE("décodeur occupé par une autre lecture");

    private final String texte;
    private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

    CauseEchec(String texte) {
        this.texte = texte;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getTexte() {
        return this.texte;
    }
}
