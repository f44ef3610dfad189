/*
 * Three French notes about episode buttons and picture decoding for films and series are each
 * paired with their English wording. They are kept in a static map that is built once and then
 * only read.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0187Kt {
    private static final Map<String, String> EN_REFERENCE_0187;

    static {
        // These rows use the straight apostrophe ' where other rows use ’. Texts with similar
        // wording therefore do not share keys, and a lookup made with the other apostrophe finds
        // nothing.
        EN_REFERENCE_0187 = Ranges.mapOf(
                new Pair("Pendant l'épisode, OK ou ▲ ▼ affichent les boutons. « ⏭ » lance l'épisode suivant.",
                        "During the episode, OK or ▲ ▼ show the buttons. “⏭” starts the next episode."),
                new Pair("Séries : plus de « Passer le générique » ; les boutons ne surgissent plus en fin d'épisode. Le bouton ⏭ et l'épisode suivant automatique restent.",
                        "Series: no more “Skip credits”; the buttons no longer pop up at the end of an episode. The ⏭ button and the automatic next episode stay."),
                new Pair("Films et séries : l'image passe toujours par la puce de la télé, plus aucun réglage à choisir. Si la puce refuse un film, l'appli passe seule au décodage de secours, pour ce film seulement.",
                        "Movies and series: the picture always goes through the TV's chip, no setting to choose any more. If the chip refuses a movie, the app switches to the backup decoding by itself, for that movie only.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0187() {
        return EN_REFERENCE_0187;
    }
}
