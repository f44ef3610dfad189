/*
 * Supplies English text for a batch of French interface strings about the "Guide not right?" page,
 * actor photo search and the guide update progress bar. One static map is built once, when the
 * class is initialised, and pairs each French text with its English text. The static getter is the
 * only way to reach it, so callers read this shared map and never rebuild it.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * The class is final and has only static members, so it works as a holder. Nothing in it creates
 * an instance or keeps per-instance state.
 */
public final class EnGuide0101Kt {
    /**
     * Each row gives the French source first and the English text second. Placeholders must match
     * in index and type across the pair: "%1$s : %2$d sur %3$d" and "%1$s: %2$d of %3$d" both take
     * a text and then two integers, so the arguments ("X", 2, 7) give "X: 2 of 7". The photo rows
     * and the suggestion rows each come as three separate texts, for none, one and many. Only the
     * "many" form has a %1$d slot for the count.
     */
    private static final Map<String, String> EN_GUIDE_0101 = Ranges.mapOf(
        new Pair("« Guide pas bon ? » est maintenant une page à part : fond opaque, aperçu de la chaîne en haut, boutons toujours visibles. Le focus ne peut plus s'échapper.", "\u201cGuide not right?\u201d is now a page of its own: solid background, a preview of the channel on top, buttons always visible. The focus can no longer escape."),
        new Pair("La liste de « Guide pas bon ? » s'ouvre tout de suite, et propose d'abord les guides du pays de la chaîne (« FR| » : France) ; les autres pays seulement s'il n'y a rien d'autre.", "The \u201cGuide not right?\u201d list opens at once and offers the guides of the channel's country first (\u201cFR|\u201d: France); other countries only when nothing else exists."),
        new Pair("Les photos des acteurs se cherchent dès l'ouverture d'une fiche, et une photo trouvée (sur la fiche ou sur la page de l'acteur) apparaît partout où la personne joue. « Recherche des photos… » se voit pendant ce temps.", "Actor photos are searched as soon as a title opens, and a photo found (on the title or on the actor's page) appears everywhere the person plays. \u201cLooking for photos\u2026\u201d shows meanwhile."),
        new Pair("Réglages › Guide TV : une barre de progression montre quel guide est en cours de mise à jour.", "Settings \u203a TV guide: a progress bar shows which guide is being updated."),
        new Pair("« Guide pas bon ? » (OK maintenu sur une chaîne ou une émission ; OK sur une case sans guide) ouvre une page à part, avec l'aperçu de la chaîne en haut : les propositions par le nom (les guides du pays de la chaîne d'abord), puis « Ce qui passe en ce moment » par lettres, chaque chaîne avec son logo et son émission en cours.", "\u201cGuide not right?\u201d (long press OK on a channel or a programme; OK on a cell without a guide) opens a page of its own, with a preview of the channel on top: suggestions by name (the guides of the channel's country first), then \u201cOn air now\u201d by letter, each channel with its logo and current programme."),
        new Pair("OK sur une proposition la montre en haut de la page ; « C'est bon » la garde, « Pas bon, suivant » passe à la suivante ; les boutons restent toujours visibles en haut ; RETOUR revient au niveau précédent, puis ferme la page.", "OK on a suggestion shows it at the top of the page; \u201cIt's right\u201d keeps it, \u201cNot right, next\u201d moves on to the next one; the buttons always stay visible at the top; BACK goes up one level, then closes the page."),
        new Pair("Comparez avec l'image et le logo de la chaîne.", "Compare with the channel's picture and logo."),
        new Pair("Pas d'émission connue", "No programme known"),
        new Pair("Autres pays", "Other countries"),
        new Pair("Ce qui passe en ce moment, dans d'autres pays : choisissez une lettre", "On air now, in other countries: pick a letter"),
        new Pair("Pas encore lu : %1$s. Ils le seront à la prochaine mise à jour des guides.", "Not read yet: %1$s. They will be at the next guide update."),
        new Pair("Recherche des photos…", "Looking for photos\u2026"),
        new Pair("Aucune photo trouvée", "No photo found"),
        new Pair("1 photo trouvée", "1 photo found"),
        new Pair("%1$d photos trouvées", "%1$d photos found"),
        new Pair("Rien trouvé par le nom", "Nothing found by name"),
        new Pair("1 proposition trouvée", "1 suggestion found"),
        new Pair("%1$d propositions trouvées", "%1$d suggestions found"),
        new Pair("%1$s : %2$d sur %3$d", "%1$s: %2$d of %3$d"),
        new Pair("Guide pas bon : ouverture de la page", "Guide not right: page opening"),
        new Pair("Le temps qu'a mis la page « Guide pas bon » à afficher sa liste, et ce qu'elle montre. Diagnostic seulement.", "How long the \u201cGuide not right\u201d page took to show its list, and what it shows. Diagnostic only.")
    );
    /**
     * Returns the same map object on every call. The field is static final, so its reference
     * cannot change after class initialisation.
     */
    public static Map<String, String> getEN_GUIDE_0101() {
        return EN_GUIDE_0101;
    }
}
