/*
 * Carries the previous session's stored per-country state together with the fingerprint of the
 * list that produced it.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Map;
import java.util.Set;

/** L'état rangé pour les pays de la session précédente, et l'empreinte de la
 *  liste qui l'a produit. */
public final class SuiviPays {
    private final String empreinte;
    private final Map<String, Set<String>> avant;

    public SuiviPays(String empreinte, Map<String, ? extends Set<String>> avant) {
        this.empreinte = empreinte;
        // The unchecked cast stores the caller's map reference itself, and no copy is made.
        this.avant = (Map<String, Set<String>>) avant;
    }

    public String getEmpreinte() { return empreinte; }
    public Map<String, Set<String>> getAvant() { return avant; }
}
