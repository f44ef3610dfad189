/*
 * Two French-to-English pairs about kept subscription settings and guide updates, stored in a
 * static map built at class initialisation and returned as is by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0222Kt {
    private static final Map<String, String> EN_REFERENCE_0222 = Ranges.mapOf(new Pair("Mes abonnements › Modifier : les réglages appris pour l’abonnement (formats, connexions, forme du replay) sont gardés.", "My subscriptions › Edit: what was learned for the subscription (formats, connections, replay form) is kept."), new Pair("Guide : parcourir les fiches des films et des séries ne retarde plus sa mise à jour.", "Guide: browsing movie and series details no longer delays its update."));

    /**
     * Every call returns the same map instance.
     */
    public static final Map<String, String> getEN_REFERENCE_0222() {
        return EN_REFERENCE_0222;
    }
}
