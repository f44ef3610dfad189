/*
 * Provides the English text for the notice that a channel list from the provider was empty or too
 * short, so the previous list was kept.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/**
 * Traductions de l’ANGLAIS (en) — Bloc F.
 *
 *  - clé = texte FRANÇAIS exact de l’interface → valeur = traduction ANGLAISE.
 */
public final class EnBlocF2200Kt {

    private static final Map<String, String> EN_BLOC_F_2200 = Collections.singletonMap(
            "Le fournisseur a envoy\u00e9 une liste de cha\u00eenes vide ou trop courte : l\u2019ancienne liste est conserv\u00e9e.",
            "The provider sent an empty or too short channel list: the previous list has been kept."
    );

    public static final Map<String, String> getEN_BLOC_F_2200() {
        return EN_BLOC_F_2200;
    }
}
