/*
 * Supplies one English entry for a TV page note about the preview frame, programme title clipping
 * and the logo display.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/**
 * Traductions de l’ANGLAIS (en) — cadre de l’aperçu TV.
 *
 *  - clé = texte FRANÇAIS exact de l’interface → valeur = traduction ANGLAISE.
 */
public final class EnCadre0114Kt {

    /**
     * The key puts guillemets around TV, while the value uses escaped straight double quotes. Only
     * the key side has to stay identical to the interface text.
     */
    private static final Map<String, String> EN_CADRE_0114 = Collections.singletonMap(
            "Page TV : le cadre autour de l'aper\u00e7u est de nouveau visible, le titre du programme n'est plus coup\u00e9 et le \u00ab TV \u00bb ne se voit plus derri\u00e8re le logo de la cha\u00eene.",
            "TV page: the frame around the preview is visible again, the programme title is no longer cut off and \"TV\" no longer shows behind the channel logo."
    );

    public static final Map<String, String> getEN_CADRE_0114() {
        return EN_CADRE_0114;
    }
}
