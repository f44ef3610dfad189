/*
 * Holds the English strings for finding films and series through their cast, as French-to-English
 * pairs built once when the class loads and handed out by its getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Traductions anglaises : films et séries retrouvés par leurs acteurs.
 */
public final class EnActeurs0100Kt {

    /**
     * Each Pair pairs the French text with its English wording. The last row keeps the
     * positional placeholders %1$s and %2$s in the same order in both languages, so the same two
     * arguments fill either version. An edit to one side must keep those specifiers, or formatting
     * the other language would lack an argument.
     */
    private static final Map<String, String> EN_ACTEURS_0100 = Ranges.mapOf(
            new Pair(
                    "Films et séries : une fiche que TMDB ne reconnaît pas par son titre est maintenant retrouvée grâce à ses acteurs (au moins deux en commun) : résumé, affiche et photos arrivent comme pour les autres.",
                    "Films and series: a title that TMDB does not recognise by its name is now found through its actors (at least two in common): summary, poster and photos arrive as for the others."
            ),
            new Pair(
                    "Les photos des acteurs suivent la personne : une photo connue dans une fiche est reprise dans toutes celles où elle joue. Sans photo TMDB, Wikidata est consulté avec prudence (même nom, même métier, une seule personne) ; la page de l'acteur cite l'auteur de la photo.",
                    "Actor photos follow the person: a photo known in one title is reused in every title they play in. Without a TMDB photo, Wikidata is consulted carefully (same name, same profession, a single person); the actor's page credits the photo's author."
            ),
            new Pair("Un titre dont l'année contredit la date de sortie est cherché avec les deux années.", "A title whose year contradicts its release date is searched with both years."),
            new Pair("Fiches : TMDB par les acteurs", "Titles: TMDB through the actors"),
            new Pair("Un film ou une série que TMDB ne reconnaissait pas par son titre a été cherché par ses acteurs : résultat ci-dessous. Diagnostic seulement.", "A film or series that TMDB did not recognise by its name was searched through its actors: result below. Diagnostic only."),
            new Pair("Photo : %1$s, %2$s, Wikimedia Commons", "Photo: %1$s, %2$s, Wikimedia Commons")
    );

    /**
     * Returns the one map built when the class loads, so every caller gets the same object.
     */
    public static Map<String, String> getEN_ACTEURS_0100() {
        return EN_ACTEURS_0100;
    }
}
