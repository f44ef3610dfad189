/*
 * Gives the English wording of the live TV player's help screen and of the messages shown at
 * either end of the channel list while zapping. It is one map from French text to English, built
 * at class load and returned by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Traductions anglaises des textes du zapping (aide, messages de
 * bord de liste).
 */
public final class EnZapping2620Kt {
    /**
     * Rows alternate between a key or button label and the line explaining it. Labels such as CH+
     * CH- and OK  ◀  ▶  Menu have identical French and English sides but still keep their own
     * rows. The runs of spaces inside labels are part of the key, so they must be reproduced
     * exactly. The digit help keeps its worked example in both languages: pressing 1 then 2
     * selects channel 12 of the list.
     */
    private static final Map<String, String> EN_ZAPPING_2620 = Ranges.mapOf(
        new Pair("? Aide", "? Help"),
        new Pair("Aide du lecteur TV", "TV player help"),
        new Pair("Fin de la liste • appuyez encore pour revenir au début",
            "End of the list • press again to go back to the start"),
        new Pair("Début de la liste • appuyez encore pour aller à la fin",
            "Start of the list • press again to go to the end"),
        new Pair("▲ ▼  (barre cachée)", "▲ ▼  (bar hidden)"),
        new Pair("Chaîne suivante / précédente dans la liste affichée."
                + " Début ou fin de liste : un message, puis un 2e appui"
                + " passe de l’autre côté.",
            "Next / previous channel in the displayed list. Start or"
                + " end of the list: a message, then a second press goes"
                + " to the other end."),
        new Pair("CH+  CH-", "CH+  CH-"),
        new Pair("Comme ▲ ▼ (aussi Page ▲ ▼ et Suivant / Précédent).",
            "Same as ▲ ▼ (also Page ▲ ▼ and Next / Previous)."),
        new Pair("0 à 9", "0 to 9"),
        new Pair("Numéro de chaîne : 1 puis 2 = chaîne 12 de la liste.",
            "Channel number: 1 then 2 = channel 12 of the list."),
        new Pair("0  /  Dernière chaîne", "0  /  Last channel"),
        new Pair("Retour à la chaîne regardée juste avant.",
            "Back to the channel watched just before."),
        new Pair("OK  ◀  ▶  Menu", "OK  ◀  ▶  Menu"),
        new Pair("Affiche la barre de commandes (Pause, Format, Audio,"
                + " Sous-titres, Son, EPG, Veille, Infos).",
            "Shows the control bar (Pause, Format, Audio, Subtitles,"
                + " Sound, EPG, Sleep, Info)."),
        new Pair("▲ (dans la barre)", "▲ (in the bar)"),
        new Pair("Ligne de temps : revenir en arrière dans le direct."
                + " ⏪ ⏩ : ±1 minute.",
            "Timeline: go back in the live stream. ⏪ ⏩: ±1 minute."),
        new Pair("Retour", "Back"),
        new Pair("Cache la barre, puis quitte le plein écran.",
            "Hides the bar, then leaves full screen."),
        new Pair("Chaînes zappées", "Channels skipped"),
        new Pair("Seule la dernière chaîne est ouverte : le"
                + " fournisseur n’est pas sollicité pour les chaînes"
                + " traversées.",
            "Only the last channel is opened: the provider is not"
                + " contacted for the channels you pass."));

    /**
     * Returns the map built at class load, so every caller gets the same instance.
     */
    public static final Map<String, String> getEN_ZAPPING_2620() {
        return EN_ZAPPING_2620;
    }
}
