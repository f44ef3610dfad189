/*
 * Holds one French note about the Replay day bar and its English text in an immutable single-entry
 * map built when the class loads and returned by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0170Kt {
    private static final Map<String, String> EN_REFERENCE_0170 = Collections.singletonMap("MARVIN, Replay : la barre des jours est enti\u00e8re et reste visible quand on descend dans les cha\u00eenes ; les titres tiennent dans les cases.",
            "MARVIN, Replay: the day bar is whole and stays visible when scrolling down the channels; titles fit in the tiles.");

    public static final Map<String, String> getEN_REFERENCE_0170() { return EN_REFERENCE_0170; }
}
