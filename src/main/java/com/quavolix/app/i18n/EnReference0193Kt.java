/*
 * French texts for an opening-time diagnostic and for notes on saving titles, removed special
 * lists and country guides are each paired with English. They are stored in a static map that is
 * built once and read through the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0193Kt {
    private static final Map<String, String> EN_REFERENCE_0193;

    static {
        // The first two rows are a label and its description for the same diagnostic. They are
        // separate entries, so renaming the label does not update the description. The list names
        // in parentheses in the fourth row stay in French in the English text, except one country
        // name.
        EN_REFERENCE_0193 = Ranges.mapOf(
                new Pair("Organisation : durée d'ouverture", "Organisation: opening time"),
                new Pair("Le temps de chaque étape de l'ouverture d'Organisation TV, Films ou Séries (listes, chaînes, noms, affichage). Diagnostic seulement.",
                        "The time of each step when opening TV, Movies or Series organisation (lists, channels, names, display). Diagnostic only."),
                new Pair("Films et séries plus rapides à enregistrer : à la première installation tout est écrit d'un coup, et chaque jour seuls les titres qui ont changé sont réécrits.",
                        "Movies and series saved faster: at first installation everything is written in one go, and every day only the titles that changed are rewritten."),
                new Pair("Plus de listes spéciales (TNT France, Cinéma France, Belgique) : seulement les listes de votre fournisseur. Organisation TV, Films et Séries s'ouvrent plus vite et le compteur avance pendant la lecture.",
                        "No more special lists (TNT France, Cinéma France, Belgium): only your provider's lists. TV, Movies and Series organisation open faster and the counter moves while reading."),
                new Pair("Guides : même si votre fournisseur ne répond pas, ou si vous appuyez sur « Passer », les guides des pays se chargent quand même.",
                        "Guides: even if your provider does not answer, or if you press “Skip”, the country guides still load.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0193() {
        return EN_REFERENCE_0193;
    }
}
