/*
 * Maps the French titles and descriptions of two diagnostic log options to English: video surface
 * creation or destruction, and live screen refresh-rate changes. It does this through one static
 * map and getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0237Kt {

    /**
     * These keys use the typographic apostrophe ’, as in "Vidéo : surface de l’image". A lookup
     * typed with ' misses, because Map keys compare with String.equals.
     */
    private static final Map<String, String> EN_REFERENCE_0237 = Ranges.mapOf(new Pair("Vidéo : surface de l’image", "Video: picture surface"), new Pair("La surface où s’affiche la vidéo a été créée ou détruite (changement de mode de l’écran, page ouverte ou quittée) : heure et lecteur. Diagnostic seulement.", "The surface showing the video was created or destroyed (screen mode change, page opened or left): time and player. Diagnostics only."), new Pair("Direct : fréquence de l’écran", "Live: screen refresh rate"), new Pair("Chaque changement de fréquence de l’écran pendant le direct : avant, demandée, obtenue, durée du changement, cadence connue ou lue dans le flux. Diagnostic seulement.", "Each change of the screen refresh rate during live TV: before, requested, obtained, duration of the change, frame rate known or read from the stream. Diagnostics only."));

    public static final Map<String, String> getEN_REFERENCE_0237() {
        return EN_REFERENCE_0237;
    }
}
