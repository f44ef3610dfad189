/*
 * Supplies English versions of three short notes about adjustments, kept as French-to-English
 * pairs in one map built when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Traductions anglaises des ajustements.
 */
public final class EnAjustements0106Kt {

    /**
     * Each Pair pairs a French sentence with its English wording; the French guillemets become
     * curly quotes in English.
     */
    private static final Map<String, String> EN_AJUSTEMENTS_0106 = Ranges.mapOf(
            new Pair("Fiche d'un film ou d'une série : quand vous revenez de la page d'un acteur, sa photo apparaît tout de suite sur la fiche.", "Film or series page: when you come back from an actor's page, their photo now shows on the page straight away."),
            new Pair("« Guide pas bon ? » : le champ de recherche se lit maintenant bien en thème sombre.", "“Wrong guide?”: the search field is now easy to read in the dark theme."),
            new Pair("Ajout d'un fournisseur : si le serveur répond « occupé », l'application ne redemande plus et vous le dit tout de suite.", "Adding a provider: if the server answers “busy”, the app no longer asks again and tells you straight away.")
    );

    /**
     * Always returns the same static map.
     */
    public static Map<String, String> getEN_AJUSTEMENTS_0106() {
        return EN_AJUSTEMENTS_0106;
    }
}
