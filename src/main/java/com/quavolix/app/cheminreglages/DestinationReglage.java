/*
 * Lists the settings screens that CheminReglages.rubrique maps to a section name, so each constant
 * needs a case there.
 */
package com.quavolix.app.cheminreglages;

import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Le sélecteur commun des destinations de réglage.
 *
 * Indépendance de plateforme : aucun import Android.
 */
public enum DestinationReglage {
    LICENCE,
    ABONNEMENTS,
    CATALOGUE,
    APPARENCE,
    SOUS_TITRES,
    LECTURE_SON,
    GUIDE,
    FAMILLE,
    SAUVEGARDE,
    RAPPORTS,
    APPAREIL,
    CONNEXIONS,
    CLE_TMDB,
    CLE_OPENSUBTITLES;

    /**
     * values() is wrapped once, so getEntries returns the same object on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
