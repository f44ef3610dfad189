/*
 * Pairs three French texts with English: a label and a description for the sound a provider
 * announces for a film, and a sentence about where "Définition" sits in a menu. The static
 * initializer builds the map once, and the getter returns it.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0207Kt {
    private static final Map<String, String> EN_REFERENCE_0207;

    static {
        // No row takes format arguments, so the codec, channels and language mentioned in the
        // description are not inserted into these texts. The long description stays a single
        // string and must match as a whole.
        EN_REFERENCE_0207 = Ranges.mapOf(
            new Pair("Film : son annoncé par le fournisseur", "Movie: sound announced by the provider"),
            new Pair("Ce que le fournisseur dit du son d’un film dans sa fiche (codec, canaux, langue si elle est donnée). Sert à savoir si la fiche peut montrer les vraies langues avant la lecture. Diagnostic seulement.",
                        "What the provider says about a movie's sound in its details (codec, channels, language if given). Used to find out whether the details page can show the real languages before playback. Diagnostic only."),
            new Pair("MARVIN : « Définition » est maintenant la première ligne du menu des listes, même avec des centaines de listes.",
                        "MARVIN: “Definition” is now the first line of the lists menu, even with hundreds of lists."));
    }

    public static final Map<String, String> getEN_REFERENCE_0207() {
        return EN_REFERENCE_0207;
    }
}
