/*
 * Maps French labels of the home screen, its rows and its item tags to English, read through one
 * static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import unnamed.AideRow;

public final class EnMarvin2330Kt {

    /**
     * Guide maps to itself, so a lookup returns the same text instead of missing. The row tags
     * join two parts with a middle dot, so Reprendre · Film becomes Continue · Movie.
     */
    private static final Map<String, String> EN_MARVIN_2330 = Ranges.mapOf(new AideRow("Accueil", "Home"), new AideRow("Direct", "Live"), new AideRow("Guide", "Guide"), new AideRow("Chargement de l’Accueil…", "Loading Home…"), new AideRow("OK : ouvrir", "OK: open"), new AideRow("Reprendre", "Continue"), new AideRow("À la télé maintenant", "On TV now"), new AideRow("Films récents", "Recent movies"), new AideRow("Séries récentes", "Recent shows"), new AideRow("Reprendre · Série", "Continue · Show"), new AideRow("Reprendre · Film", "Continue · Movie"), new AideRow("Ajouté récemment · Film", "Recently added · Movie"), new AideRow("Ajoutée récemment · Série", "Recently added · Show"), new AideRow("Rien à afficher pour l’instant : le catalogue est vide ou en cours de mise à jour.", "Nothing to show yet: the catalogue is empty or being updated."), new AideRow("La TV · OK pour ouvrir", "TV · OK to open"));

    public static final Map<String, String> getEN_MARVIN_2330() {
        return EN_MARVIN_2330;
    }
}
