/*
 * Holds the English text for the journal entry written when live TV playback stalls because the
 * network dropped: its title, its explanation and a line on how such cuts are reported.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnPanneReseau0086Kt {
    /**
     * The 30 seconds is fixed text in both key and value, not a placeholder, so a new threshold
     * means editing both sides of each row together.
     */
    private static final Map<String, String> EN_PANNE_RESEAU_0086 = Ranges.mapOf(
            new Pair("R\u00e9seau coup\u00e9 pendant la lecture TV", "Network lost during TV playback"),
            new Pair("La lecture TV est rest\u00e9e bloqu\u00e9e au moins 30 secondes parce que le r\u00e9seau \u00e9tait coup\u00e9 ; quavoLix a repris au retour du r\u00e9seau. Dur\u00e9e et type de r\u00e9seau ci-dessous.", "TV playback stayed blocked for at least 30 seconds because the network was down; quavoLix resumed when the network came back. Duration and network type below."),
            new Pair("Messages : une coupure du r\u00e9seau qui bloque la TV plus de 30 secondes est signal\u00e9e \u00e0 Sowedo, sans rien afficher \u00e0 l\u2019\u00e9cran.", "Messages: a network cut that blocks the TV for more than 30 seconds is reported to Brightlane, without showing anything on screen.")
    );

    public static final Map<String, String> getEN_PANNE_RESEAU_0086() {
        return EN_PANNE_RESEAU_0086;
    }
}
