/*
 * Maps French labels of the home screen, its rows and its item tags to English, read through one
 * static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnMarvin2330Kt {

    /**
     * Guide maps to itself, so a lookup returns the same text instead of missing. The row tags
     * join two parts with a middle dot, so Reprendre · Film becomes Continue · Movie.
     */
    private static final Map<String, String> EN_MARVIN_2330 = Ranges.mapOf(new Pair("Accueil", "Home"), new Pair("Direct", "Live"), new Pair("Guide", "Guide"), new Pair("Chargement de l’Accueil…", "Loading Home…"), new Pair("OK : ouvrir", "OK: open"), new Pair("Reprendre", "Continue"), new Pair("À la télé maintenant", "On TV now"), new Pair("Films récents", "Recent movies"), new Pair("Séries récentes", "Recent shows"), new Pair("Reprendre · Série", "Continue · Show"), new Pair("Reprendre · Film", "Continue · Movie"), new Pair("Ajouté récemment · Film", "Recently added · Movie"), new Pair("Ajoutée récemment · Série", "Recently added · Show"), new Pair("Rien à afficher pour l’instant : le catalogue est vide ou en cours de mise à jour.", "Nothing to show yet: the catalogue is empty or being updated."), new Pair("La TV · OK pour ouvrir", "TV · OK to open"));

    public static final Map<String, String> getEN_MARVIN_2330() {
        return EN_MARVIN_2330;
    }
}
