/*
 * Holds one French note about the phone remote's volume display and its English text in an
 * immutable single-entry map, created when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0171Kt {
    /**
     * A lookup needs the exact French key, down to the Unicode minus sign rather than a hyphen.
     */
    private static final Map<String, String> EN_REFERENCE_0171 = Collections.singletonMap("T\u00e9l\u00e9commande du t\u00e9l\u00e9phone : sur un bo\u00eetier branch\u00e9 \u00e0 la t\u00e9l\u00e9, le chiffre du volume n\u2019est plus affich\u00e9 quand il est faux (toujours 15/15) ; les boutons + et \u2212 r\u00e8glent toujours le son.",
            "Phone remote: on a box plugged into the TV, the volume number is no longer shown when it is wrong (always 15/15); the + and \u2212 buttons still adjust the sound.");

    public static final Map<String, String> getEN_REFERENCE_0171() { return EN_REFERENCE_0171; }
}
