/*
 * Pairs French texts with their English renderings on three topics: the film and series catalogue
 * arriving in stages, the "Mes guides" choice of provider and country guides, and the faster
 * start-up. One map is built in the static initializer when the class is first used, and the
 * getter returns it each time.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0204Kt {
    private static final Map<String, String> EN_REFERENCE_0204;

    static {
        // The catalogue progress rows use %s for counts, so they accept any argument through its
        // string form; "%1$s · %2$d chaînes" instead needs an integer for %2$d. Singular and
        // plural are separate rows, and "%1$s · 1 chaîne" has its number fixed, so the caller
        // picks the row by count. With "X" and 5, the plural row gives "X · 5 channels". The
        // French space before each colon is dropped in English, as in "%1$s: saving %2$s".
        EN_REFERENCE_0204 = Ranges.mapOf(
            new Pair("Les nouveautés films et séries sont là. Le catalogue complet se termine en arrière-plan (quelques minutes).",
                        "The latest movies and series are here. The full catalogue is finishing in the background (a few minutes)."),
            new Pair("Catalogue des séries : enregistrement après les films — les nouveautés sont déjà là",
                        "Series catalogue: saved after the movies — the latest ones are already here"),
            new Pair("Catalogue des films : enregistrement en attente — les nouveautés sont déjà là",
                        "Movie catalogue: saving pending — the latest ones are already here"),
            new Pair("Catalogue en cours d'enregistrement : %1$s films sur %2$s — les nouveautés sont déjà là",
                        "Catalogue being saved: %1$s movies out of %2$s — the latest ones are already here"),
            new Pair("Catalogue en cours d'enregistrement : %1$s séries sur %2$s — les nouveautés sont déjà là",
                        "Catalogue being saved: %1$s series out of %2$s — the latest ones are already here"),
            new Pair("%1$s : enregistrement %2$s", "%1$s: saving %2$s"),
            new Pair("Catalogue complet : %1$s films, %2$s séries", "Full catalogue: %1$s movies, %2$s series"),
            new Pair("Nouveautés films…", "Latest movies…"),
            new Pair("Nouveautés séries…", "Latest series…"),
            new Pair("Mes guides", "My guides"),
            new Pair("Le guide de votre fournisseur et ceux des pays : cochez ceux que vous voulez, à tout moment.",
                        "Your provider's guide and the country guides: tick the ones you want, at any time."),
            new Pair("Vos guides TV", "Your TV guides"),
            new Pair("Cochez les pays dont vous voulez le programme TV. Les pays proposés sont déjà cochés.",
                        "Tick the countries whose TV listings you want. The suggested countries are already ticked."),
            new Pair("Cochez les guides à utiliser. Un guide ajouté se charge en arrière-plan ; un guide retiré est effacé.",
                        "Tick the guides to use. An added guide loads in the background; a removed guide is deleted."),
            new Pair("Lecture de vos chaînes…", "Reading your channels…"),
            new Pair("La liste des guides n’est pas encore reçue. Réessayez plus tard.",
                        "The list of guides has not been received yet. Try again later."),
            new Pair("Guide de votre fournisseur", "Your provider's guide"),
            new Pair("Pays de vos chaînes", "Countries of your channels"),
            new Pair("%1$s · 1 chaîne", "%1$s · 1 channel"),
            new Pair("%1$s · %2$d chaînes", "%1$s · %2$d channels"),
            new Pair("Démarrage bien plus rapide : la TV et les nouveautés films et séries tout de suite, le reste du catalogue se complète en arrière-plan.",
                        "Much faster start-up: TV and new movies and series right away, the rest of the catalogue completes in the background."),
            new Pair("Mes guides : choisissez vos pays du guide avec des cases, dès la première ouverture et dans Réglages › Guide TV.",
                        "My guides: choose your guide countries with tick boxes, from the first launch and in Settings › TV guide."));
    }

    /**
     * Returns the shared map without copying; its entries are whatever Ranges.mapOf built from the
     * rows above.
     */
    public static final Map<String, String> getEN_REFERENCE_0204() {
        return EN_REFERENCE_0204;
    }
}
