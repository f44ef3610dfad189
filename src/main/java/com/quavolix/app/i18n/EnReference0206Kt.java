/*
 * Pairs French texts with English on three topics: matching the screen refresh rate to a film's
 * frame rate, holding back detail completion during playback, and the HDR definition choice. One
 * map, built at class initialization, is returned by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0206Kt {
    private static final Map<String, String> EN_REFERENCE_0206;

    static {
        // The first two rows read as a setting's title and its description, and the rest are
        // sentences. No row has placeholders. French guillemets such as « Définition » become
        // curly quotes in the English values, so the two sides differ in punctuation as well as
        // words.
        EN_REFERENCE_0206 = Ranges.mapOf(
            new Pair("Film / série : cadence de l’écran", "Movie / series: screen frame rate"),
            new Pair("La cadence du film (images par seconde, annoncée par le fichier ou mesurée) et la fréquence de l’écran : gardée, ou changée pour que l’image soit fluide.",
                        "The movie's frame rate (frames per second, given by the file or measured) and the screen's refresh rate: kept, or changed so the picture is smooth."),
            new Pair("Films et séries : l’écran se met à la cadence du film pour une image plus fluide (il peut devenir noir une seconde au démarrage).",
                        "Movies and series: the screen switches to the movie's frame rate for a smoother picture (it may go black for a second at the start)."),
            new Pair("Pendant une lecture, les fiches des films ne se complètent plus : elles le font quand rien ne joue.",
                        "During playback, movie details are no longer completed: they are completed when nothing is playing."),
            new Pair("TV : « Définition » propose aussi HDR. MARVIN : la définition (4K, Full HD, HD, SD, HDR) se choisit dans le menu des listes.",
                        "TV: “Definition” now also offers HDR. MARVIN: the definition (4K, Full HD, HD, SD, HDR) can be chosen in the lists menu."));
    }

    public static final Map<String, String> getEN_REFERENCE_0206() {
        return EN_REFERENCE_0206;
    }
}
