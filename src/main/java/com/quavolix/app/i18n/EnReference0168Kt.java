/*
 * Holds one French release note about Home colours and Replay tiles with its English text, as an
 * immutable single-entry map created when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0168Kt {
    private static final Map<String, String> EN_REFERENCE_0168 = Collections.singletonMap("MARVIN : Accueil aux couleurs du logo (spot arc-en-ciel, boutons ronds bien \u00e9clair\u00e9s au choix) ; logo plus petit ; \u00ab Tout fonctionne \u00bb n\u2019est plus affich\u00e9 ; Replay : les \u00e9missions sont des cases comme dans le Guide et la barre des jours reste visible.",
            "MARVIN: Home in the logo colours (rainbow spotlight, round buttons clearly lit when chosen); smaller logo; \u201cAll good\u201d is no longer shown; Replay: programmes are tiles like in the Guide and the day bar stays visible.");

    /**
     * Returns the same map instance on every call, so a caller that needs changes must copy it
     * first.
     */
    public static final Map<String, String> getEN_REFERENCE_0168() { return EN_REFERENCE_0168; }
}
