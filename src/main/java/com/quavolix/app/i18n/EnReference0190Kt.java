/*
 * Two French notes, on Settings and on the default interface for new installations, are each
 * paired with English in a static map initialised once.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0190Kt {
    private static final Map<String, String> EN_REFERENCE_0190;

    static {
        // The map is assigned in the static initializer, so it is complete before the getter can
        // run: the JVM initialises the class on the first call to getEN_REFERENCE_0190.
        EN_REFERENCE_0190 = Ranges.mapOf(
                new Pair("Mode sombre, interface MARVIN, programme TV de votre pays : tout se change dans les Réglages.",
                        "Dark mode, MARVIN interface, TV guide of your country: everything can be changed in Settings."),
                new Pair("Nouvelle installation : l'interface MARVIN est choisie d'office. Les appareils déjà installés gardent leur interface ; on peut toujours en changer dans les Réglages.",
                        "New installation: the MARVIN interface is chosen by default. Devices already installed keep their interface; you can always change it in Settings.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0190() {
        return EN_REFERENCE_0190;
    }
}
