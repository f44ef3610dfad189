/*
 * French trial wording, including a pattern that takes a number of days, is paired with English in
 * a map built once and returned by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0191Kt {
    private static final Map<String, String> EN_REFERENCE_0191;

    static {
        EN_REFERENCE_0191 = Ranges.mapOf(
                new Pair("%1$d jours offerts, dès que votre liste fonctionne",
                        "%1$d free days, as soon as your list works"),
                new Pair("dès que votre liste fonctionne", "as soon as your list works"),
                new Pair("Essai gratuit de 7 jours : il commence quand votre première liste fonctionne (code Xtream ou lien M3U accepté), plus à l'installation.",
                        "7-day free trial: it starts when your first list works (Xtream code or M3U link accepted), no longer at installation.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0191() {
        return EN_REFERENCE_0191;
    }
}
