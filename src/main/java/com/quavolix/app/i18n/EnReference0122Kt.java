/*
 * Holds the English text of a single note on how live TV and replay treat a provider refusal.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0122Kt {
    /**
     * The 15 seconds is fixed text in both columns, not a placeholder, and the map holds only this
     * one entry.
     */
    private static final Map<String, String> EN_REFERENCE_0122 = Collections.singletonMap("Direct et replay : un refus du fournisseur n'est jamais r\u00e9essay\u00e9 \u00e0 l'ouverture ; pendant une reprise, un seul nouvel essai apr\u00e8s 15 secondes.", "Live TV and replay: a provider refusal is never retried when opening; during a resume, only one new attempt after 15 seconds.");

    public static final Map<String, String> getEN_REFERENCE_0122() {
        return EN_REFERENCE_0122;
    }
}
