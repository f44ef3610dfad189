/*
 * Holds French-to-English text pairs for messages about tunnel-mode sound and shares them as one
 * map through a static getter. Nothing here is computed at run time: the map is filled once, when
 * the class initialises.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0218Kt {
    /**
     * Six Pair pairs, each with the French text first and the English text second. The 5.1 and
     * amplifier sentences describe the same stereo fallback from two sides, so they must keep the
     * same meaning if either is reworded.
     */
    private static final Map<String, String> EN_REFERENCE_0218 = Ranges.mapOf(new Pair("ce son est refusé en tunnel par cette TV", "this sound is refused in tunnel mode by this TV"), new Pair("son refusé par la TV", "sound refused by the TV"), new Pair("Son : décodé par la TV, mis en stéréo pour le tunnel", "Sound: decoded by the TV, mixed to stereo for tunnel mode"), new Pair("Films au son 5.1 : le son est mis en stéréo pour garder le mode tunnel quand la TV refuse le 5.1.", "Movies with 5.1 sound: the sound is mixed to stereo to keep tunnel mode when the TV refuses 5.1."), new Pair("Son envoyé à l’ampli : le mode tunnel est aussi essayé ; un son refusé par la TV est retenu, sans erreur aux films suivants.", "Sound sent to the amplifier: tunnel mode is also tried; a sound the TV refuses is remembered, with no error on the next movies."), new Pair("Chaque nouvelle lecture réessaie le mode tunnel.", "Each new playback tries tunnel mode again."));

    /**
     * Returns the same map object on every call, because it only reads the static final field.
     */
    public static final Map<String, String> getEN_REFERENCE_0218() {
        return EN_REFERENCE_0218;
    }
}
