/*
 * Pairs French texts for the wrong-guide panel with English wording. These cover name suggestions,
 * channel counts, the prompt to pick a guide by what is airing, and help paragraphs on panel
 * navigation, guide logos and the backup country guide. The rows sit in one static table, built
 * once at class initialization and handed out by getEN_GUIDE_0099.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuide0099Kt {
    /**
     * "%1$d chaînes" here is a different key from "%1$s  ·  %2$d chaînes" in the picker table, so
     * each needs its own row; 7 gives "7 channels". "Guide %1$s (2)" maps to identical text, so a
     * lookup of that key still returns a value. Among the help paragraphs, only "%1$s : choisissez
     * le guide…" carries a specifier. It takes one string, the channel name placed before the
     * colon.
     */
    private static final Map<String, String> EN_GUIDE_0099 = Ranges.mapOf(new Pair("Propositions par le nom", "Suggestions by name"), new Pair("%1$d chaînes", "%1$d channels"), new Pair("Plus aucune proposition dans cette liste.", "No more suggestions in this list."), new Pair("%1$s : choisissez le guide qui montre bien ce que diffuse la chaîne en ce moment.", "%1$s: choose the guide that shows what the channel is broadcasting right now."), new Pair("Guide %1$s (2)", "Guide %1$s (2)"), new Pair("« Guide pas bon ? » (OK maintenu sur une chaîne ou une émission ; OK sur une case sans guide) ouvre un panneau à côté de la chaîne qui joue : les propositions par le nom, puis « Ce qui passe en ce moment » par lettres, chaque chaîne avec son logo et son émission en cours.", "\"Wrong guide?\" (hold OK on a channel or a programme; OK on an empty guide cell) opens a panel next to the playing channel: suggestions by name, then \"What's on now\" by letter, each channel with its logo and current programme."), new Pair("OK sur une proposition la montre en haut du panneau ; « C'est bon » la garde, « Pas bon, suivant » passe à la suivante ; les boutons restent toujours visibles en haut ; RETOUR revient au niveau précédent, puis ferme le panneau.", "OK on a suggestion shows it at the top of the panel; \"That's right\" keeps it, \"Wrong, next\" moves to the next one; the buttons always stay visible at the top; BACK goes up one level, then closes the panel."), new Pair("« Guide pas bon ? » s'ouvre maintenant dans un panneau à côté de la chaîne qui joue : vous comparez avec l'image et le logo. Les boutons restent en haut, toujours visibles ; RETOUR revient au niveau précédent.", "\"Wrong guide?\" now opens in a panel next to the playing channel: you compare with the picture and the logo. The buttons stay at the top, always visible; BACK goes up one level."), new Pair("Les chaînes de guide montrent leur logo quand le guide en donne un (chargé à la mise à jour des guides, jamais pendant une lecture). Un guide qui répète la même case toute la journée ne compte plus comme un guide.", "Guide channels show their logo when the guide provides one (loaded when the guides are updated, never during playback). A guide that repeats the same slot all day no longer counts as a guide."), new Pair("Le guide de secours de votre pays est lu aussi, après le guide principal, pour boucher ses trous : des chaînes qui n'avaient aucun guide en trouvent un.", "Your country's backup guide is read too, after the main guide, to fill its gaps: channels that had no guide at all now find one."));

    /**
     * Returns the table built at initialization; repeated calls share that one instance.
     */
    public static final Map<String, String> getEN_GUIDE_0099() {
        return EN_GUIDE_0099;
    }
}
