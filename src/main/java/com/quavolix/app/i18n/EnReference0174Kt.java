/*
 * Pairs French text for the Settings button that runs the tidy-up on demand with English text,
 * built into one map when the class loads and returned by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0174Kt {
    /**
     * Each Pair is French first, English second. The last row is the refusal shown while
     * something plays, and no row takes format arguments.
     */
    private static final Map<String, String> EN_REFERENCE_0174 = Ranges.mapOf(new Pair("R\u00e9glages \u203a Appareil : \u00ab Faire le m\u00e9nage maintenant \u00bb, juste sous le cache, lance le m\u00e9nage quand vous voulez.",
            "Settings \u203a Device: \u201cTidy up now\u201d, just below the cache, runs the tidy-up whenever you want."),
            new Pair("Faire le m\u00e9nage maintenant", "Tidy up now"),
            new Pair("Efface les fichiers inutiles et compresse la base de l\u2019appli : la place rendue \u00e0 la TV s\u2019affiche \u00e0 la fin. Une minute au plus.",
            "Deletes useless files and compresses the app\u2019s database: the space given back to the TV is shown at the end. One minute at most."),
            new Pair("Une lecture est en cours : m\u00e9nage impossible pour ne pas la g\u00eaner.",
            "Something is playing: tidy-up not possible so as not to disturb it."));

    public static final Map<String, String> getEN_REFERENCE_0174() { return EN_REFERENCE_0174; }
}
