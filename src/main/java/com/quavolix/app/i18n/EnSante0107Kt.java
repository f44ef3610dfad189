/*
 * Supplies the English strings for the Health page and a note about the clear-messages button.
 * They are built once by Ranges.mapOf from Pair pairs of French and English text.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnSante0107Kt {
    /**
     * Every placeholder is kept in the English, so the same argument formats both languages. For
     * example, "Coupures de l’IPTV : %1$d" with 3 reads "IPTV interruptions: 3". The Health key
     * uses a straight apostrophe while the others use curly ones, so lookups must match each key
     * exactly.
     */
    private static final Map<String, String> EN_SANTE_0107 = Ranges.mapOf(new Pair("Depuis le %1$s", "Since %1$s"), new Pair("Coupures de l’IPTV : %1$d", "IPTV interruptions: %1$d"), new Pair("Coupures de votre internet : %1$d", "Interruptions of your internet: %1$d"), new Pair("Santé : la page montre simplement, depuis le premier jour connu, combien de fois l'IPTV et votre internet ont coupé.", "Health: the page now simply shows how many times the IPTV and your internet cut out since the first day recorded."), new Pair("Messages : le bouton « Effacer les messages » se choisit maintenant à la télécommande, et il n'y a plus de bouton Effacer dans Santé.", "Messages: the “Clear messages” button can now be reached with the remote, and Health no longer has a Clear button."));

    public static final Map<String, String> getEN_SANTE_0107() {
        return EN_SANTE_0107;
    }
}
