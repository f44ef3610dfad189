/*
 * Lists the seven genres of the picker, each with a fixed lowercase id and a label translated
 * through Tr at each call; getEntries returns a list built once from values().
 */
package com.quavolix.app.tonight;

import com.quavolix.app.i18n.Tr;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.ErreurImpossible;

// Les genres du sélecteur.
public enum Genre {
    FILMS("films"),
    DIVERTISSEMENT("divertissement"),
    SERIES("series"),
    DOCUMENTAIRES("documentaires"),
    SPORT("sport"),
    JEUNESSE("jeunesse"),
    INFO("info");

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());
    private final String id;

    Genre(String id) {
        this.id = id;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    /**
     * The id stays the same whatever the language, while label may differ from call to call.
     */
    public final String getId() {
        return id;
    }

    // Libellé traduit affiché dans le sélecteur.
    public final String label() {
        switch (this) {
            case FILMS:
                return Tr.INSTANCE.t("Films");
            case DIVERTISSEMENT:
                return Tr.INSTANCE.t("Divertissement");
            case SERIES:
                return Tr.INSTANCE.t("Séries");
            case DOCUMENTAIRES:
                return Tr.INSTANCE.t("Documentaires");
            case SPORT:
                return Tr.INSTANCE.t("Sport");
            case JEUNESSE:
                return Tr.INSTANCE.t("Jeunesse");
            case INFO:
                return Tr.INSTANCE.t("Info");
            // Every constant has its case, so the default branch is reached only if a constant is
            // added without a label.
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
}
