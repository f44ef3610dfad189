/*
 * Splits the handling of RETOUR by API level: below 33 a key press acts, and from 33 on the
 * callback acts. For any level, exactly one path handles a given press.
 */
package com.quavolix.app.telephone.cadre;

// =============================================================
// RegleToucheRetour
// =============================================================
//
// [FORME]
//   Constante `API_RAPPEL = 33`.
//   Prédicat agirSurTouche(api, appui)
//     → true si appui && api < API_RAPPEL
//   Prédicat agirSurRappel(api)
//     → true si api >= API_RAPPEL
//
// [CONTENU]
//   Choisit, selon le niveau d'API, si le RETOUR est traité par la
//   touche ou par le rappel. Pur, sans état ; aucune vue Android.
// =============================================================
public final class RegleToucheRetour {
    public static final RegleToucheRetour INSTANCE;
    public static final int API_RAPPEL = 33;

    public static final boolean agirSurTouche(int api, boolean appui) {
        // Examples: (32, true) gives true, (33, true) gives false, and (32, false) gives false,
        // since a key event that is not a press never acts.
        if (appui && api < API_RAPPEL) {
            return true;
        }  else {
            return false;
        }
    }

    public static final boolean agirSurRappel(int api) {
        return api >= API_RAPPEL;
    }

    private RegleToucheRetour() {
        super();
    }

    static {
        INSTANCE = new RegleToucheRetour();
    }
}
