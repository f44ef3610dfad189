/*
 * Supplies English text for the rebuilt "Guide not right?" page, including its "Same programmes",
 * "What is on the screen?" and "By channel" lists, guide hold messages and the kept-guide
 * confirmation. One static map, created when the class is initialised, pairs each French text with
 * its English text. It is reached only through the static getter, so every caller shares that one
 * map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * A final holder of static members only. Nothing in the class creates an instance.
 */
public final class EnGuide0102Kt {
    private static final Map<String, String> EN_GUIDE_0102 = Ranges.mapOf(
        new Pair("« Guide pas bon ? » est refait : quavoLix cherche d'abord la chaîne de guide qui diffuse aux mêmes heures les mêmes émissions que votre guide (« Mêmes émissions »), jamais d'après le nom.", "\u201cGuide not right?\u201d is rebuilt: quavoLix first looks for the guide channel that shows the same programmes at the same times as your guide (\u201cSame programmes\u201d), never by name."),
        new Pair("Une nouvelle liste « Qu'est-ce qui passe à l'écran ? » : choisissez le titre que vous voyez, quavoLix montre la chaîne qui le diffuse ; sinon « Par chaîne » (toutes les chaînes de son pays, avec ce qu'elles passent) ; la recherche par le nom reste tout en bas.", "A new list \u201cWhat is on the screen?\u201d: pick the title you can see and quavoLix shows the channel that airs it; otherwise \u201cBy channel\u201d (all the channels of its country, with what they are showing); the search by name stays at the very bottom."),
        new Pair("Vos choix de guide restent sur votre appareil : rien n'est envoyé. Messages dit quand un guide est en pause ou quand un guide choisi n'a plus d'émission.", "Your guide choices stay on your device: nothing is sent. Messages says when a guide is on hold or when a chosen guide has no programme left."),
        new Pair("« Guide pas bon ? » (OK maintenu sur une chaîne ou une émission ; OK sur une case sans guide) ouvre une page à part, avec l'aperçu de la chaîne en haut et un champ de recherche : « Mêmes émissions » (la chaîne trouvée par les horaires), « Qu'est-ce qui passe à l'écran ? » (choisissez le titre que vous voyez), « Par chaîne » par lettres, puis tout en bas les propositions par le nom.", "\u201cGuide not right?\u201d (long press OK on a channel or a programme; OK on a cell without a guide) opens a page of its own, with a preview of the channel on top and a search box: \u201cSame programmes\u201d (the channel found by the times), \u201cWhat is on the screen?\u201d (pick the title you can see), \u201cBy channel\u201d by letter, then at the very bottom the suggestions by name."),
        new Pair("OK sur un titre ou une chaîne la montre en haut de la page, avec son état (« Libre », « Utilisée par… ») ; « C'est bon » la garde ; les boutons restent toujours visibles en haut ; RETOUR revient au niveau précédent, puis ferme la page.", "OK on a title or a channel shows it at the top of the page, with its state (\u201cFree\u201d, \u201cUsed by\u2026\u201d); \u201cIt's right\u201d keeps it; the buttons always stay visible at the top; BACK goes up one level, then closes the page."),
        new Pair("Chercher par le nom (ex. Ciné)", "Search by name (e.g. Ciné)"),
        new Pair("Lecture des guides pour %1$s…", "Reading the guides for %1$s\u2026"),
        new Pair("Libre", "Free"),
        new Pair("Utilisée par %1$s", "Used by %1$s"),
        new Pair("Choisie par vous pour %1$s", "Chosen by you for %1$s"),
        new Pair("Aucune chaîne ne correspond à « %1$s ».", "No channel matches \u201c%1$s\u201d."),
        new Pair("Guides à mettre à jour : Réglages › Guide TV.", "Guides to update: Settings \u203a TV guide."),
        new Pair("Aucune chaîne de guide à montrer", "No guide channel to show"),
        new Pair("1 chaîne de guide", "1 guide channel"),
        new Pair("%1$d chaînes de guide", "%1$d guide channels"),
        new Pair("1 chaîne", "1 channel"),
        new Pair("%1$d chaînes", "%1$d channels"),
        new Pair("Ce qui passe en ce moment", "On air now"),
        new Pair("Qu'est-ce qui passe à l'écran ?", "What is on the screen?"),
        new Pair("Par chaîne", "By channel"),
        new Pair("Chaînes qui diffusent « %1$s » maintenant", "Channels airing \u201c%1$s\u201d now"),
        new Pair("Mêmes émissions : %1$s (%2$d sur %3$d)", "Same programmes: %1$s (%2$d of %3$d)"),
        new Pair("%1$d h", "%1$d h"),
        new Pair("%1$s : en pause, nouvel essai dans %2$s.", "%1$s: on hold, trying again in %2$s."),
        new Pair("Guide du fournisseur", "Provider guide"),
        new Pair("Le guide choisi pour %1$s (%2$s) n'a aucune émission pendant 24 h.", "The guide chosen for %1$s (%2$s) has no programme for 24 hours."),
        new Pair("Guide en pause", "Guide on hold"),
        new Pair("Un guide ne s'est pas mis à jour : quavoLix le réessaiera plus tard. Les autres guides continuent.", "A guide did not update: quavoLix will try again later. The other guides carry on."),
        new Pair("Propositions par le nom…", "Suggestions by name\u2026"),
        new Pair("Guide gardé pour %1$s : %2$s. Déjà appliqué ; la mise en place complète continue en arrière-plan (quelques minutes, suivi dans Réglages › Guide TV).", "Guide kept for %1$s: %2$s. Already applied; the full set-up continues in the background (a few minutes, follow it in Settings \u203a TV guide)."),
        new Pair("Guide choisi sans émission", "Chosen guide without programmes"),
        new Pair("Le guide que vous avez choisi pour une chaîne n'a plus aucune émission pendant 24 h : la chaîne n'affiche rien. Choisissez-en un autre avec « Guide pas bon ? ».", "The guide you chose for a channel has no programme left for 24 hours: the channel shows nothing. Choose another one with \u201cGuide not right?\u201d.")
    );
    /**
     * Returns the one map built at class initialisation. The field is static final, so every
     * caller gets the same reference.
     */
    public static Map<String, String> getEN_GUIDE_0102() {
        return EN_GUIDE_0102;
    }
}
