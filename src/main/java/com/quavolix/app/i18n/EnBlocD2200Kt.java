/*
 * Supplies the English line for the message shown when a series is no longer in the catalogue.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/**
 * Traductions de l’ANGLAIS (en) — Bloc D.
 *
 *  - clé = texte FRANÇAIS exact de l’interface → valeur = traduction ANGLAISE.
 */
public final class EnBlocD2200Kt {

    private static final Map<String, String> EN_BLOC_D_2200 = Collections.singletonMap(
            "Cette s\u00e9rie n'est plus au catalogue",
            "This series is no longer in the catalogue"
    );

    public static final Map<String, String> getEN_BLOC_D_2200() {
        return EN_BLOC_D_2200;
    }
}
