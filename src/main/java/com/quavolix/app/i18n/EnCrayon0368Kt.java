/*
 * Holds a fixed table of French-to-English pairs for the title, channel and guide correction
 * screens. The table is built once when the class is initialised and is handed out through a
 * single static getter. Each row's first string is the lookup key and must match, character for
 * character, the French text a caller looks up, including the plain apostrophe in "n'a" and the
 * single ellipsis character in "Correction en cours…". The second string is the text shown in its
 * place. Nothing here is reassigned after loading, so no call order is required.
 */
package com.quavolix.app.i18n;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * English translations of the pencil (manual correction) screens, keyed by the French source text.
 */
public final class EnCrayon0368Kt {

    // ENGLISH (en)
    private static final java.util.Map<String, String> EN_CRAYON_0368 = Ranges.mapOf(
            new kotlin.Pair("Corriger ce titre", "Correct this title"),
            new kotlin.Pair("Taper le titre sur le téléphone (le plus simple)", "Type the title on your phone (easiest)"),
            new kotlin.Pair("Taper le titre ici", "Type the title here"),
            new kotlin.Pair("Revenir au nom du fournisseur", "Go back to the provider's name"),
            new kotlin.Pair("Tapez le bon titre : il est envoyé à la télé.", "Type the right title: it is sent to the TV."),
            new kotlin.Pair("Titre montré : %1$s", "Title shown: %1$s"),
            new kotlin.Pair("Scannez ce code avec le téléphone (même Wi-Fi que la télé), corrigez le titre, puis « Envoyer à la télé ».", "Scan this code with your phone (same Wi-Fi as the TV), correct the title, then tap “Send to the TV”."),
            new kotlin.Pair("Chercher la fiche", "Find the details"),
            new kotlin.Pair("Titre vide : rien n'a changé.", "Empty title: nothing has changed."),
            new kotlin.Pair("Recherche des fiches…", "Looking for details…"),
            new kotlin.Pair("Les fiches ne peuvent pas être cherchées : aucune clé TMDB n'est enregistrée.", "Details cannot be looked up: no TMDB key is saved."),
            new kotlin.Pair("Les fiches ne peuvent pas être cherchées pour le moment.", "Details cannot be looked up right now."),
            new kotlin.Pair("Garder seulement le titre", "Keep the title only"),
            new kotlin.Pair("Aucune fiche trouvée pour « %1$s ».", "No details found for “%1$s”."),
            new kotlin.Pair("Aucun de ces films : garder seulement le titre", "None of these films: keep the title only"),
            new kotlin.Pair("Aucune de ces séries : garder seulement le titre", "None of these series: keep the title only"),
            new kotlin.Pair("Choisir la fiche du film", "Choose the film's details"),
            new kotlin.Pair("Choisir la fiche de la série", "Choose the series' details"),
            new kotlin.Pair("Correction en cours…", "Correcting…"),
            new kotlin.Pair("Titre corrigé.", "Title corrected."),
            new kotlin.Pair("La fiche choisie n'a pas pu être lue. Réessayez plus tard.", "The chosen details could not be read. Please try again later."),
            new kotlin.Pair("Retour au nom du fournisseur…", "Going back to the provider's name…"),
            new kotlin.Pair("Nom du fournisseur remis.", "Provider's name restored."),
            new kotlin.Pair("Rien n'a changé. Réessayez plus tard.", "Nothing has changed. Please try again later."),
            new kotlin.Pair("Choisir son guide", "Choose its guide"),
            new kotlin.Pair("Nom de la chaîne", "Channel name"),
            new kotlin.Pair("Nom vide : rien n'a changé.", "Empty name: nothing has changed."),
            new kotlin.Pair("Tapez le nom de la chaîne : il est envoyé à la télé.", "Type the channel name: it is sent to the TV."),
            new kotlin.Pair("Chaîne renommée.", "Channel renamed."),
            new kotlin.Pair("✎  Corriger le nom ou le guide", "✎  Correct the name or the guide"),
            new kotlin.Pair("Noms : correction à la main", "Names: corrected by hand"),
            new kotlin.Pair("Un film, une série ou une chaîne corrigé avec le crayon : le nom du fournisseur, le nom corrigé, la fiche choisie ou le guide rattaché. Diagnostic seulement.", "A film, series or channel corrected with the pencil: the provider's name, the corrected name, the chosen details or the linked guide. Diagnostics only."));

    /**
     * Returns the same map object on every call, because it only reads the static field filled at
     * class initialisation. A French text with no row here is not handled in this class, and a
     * plain Map.get lookup for a missing key yields null, so what the screen then shows depends on
     * the caller.
     */
    public static final java.util.Map<String, String> getEN_CRAYON_0368() {
        // Values keep the same positional format specifiers as their keys, so one set of arguments
        // fits both languages. Formatting "Titre montré : %1$s" with Dune gives "Titre montré :
        // Dune", and formatting its English value with Dune gives "Title shown: Dune". Dropping or
        // renumbering a specifier in a value would break that match.
        return EN_CRAYON_0368;
    }
}
