/*
 * Maps French text to English for typing information on the phone and sending it to the TV, plus a
 * stream playback cache label, in a map built once when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnTelephoneCles2660Kt {
    /**
     * The %1$s in the fill-in prompt is kept in the English so the same field name fills both
     * texts. The key uses the guillemets « » while the value uses curly quotes, and the key must
     * keep the guillemets to match.
     */
    private static final Map<String, String> EN_TELEPHONE_CLES_2660 = Ranges.mapOf(new Pair("Cache lecture flux", "Stream playback cache"), new Pair("quavoLix : saisie sur le téléphone", "quavoLix: entry on your phone"), new Pair("Tapez ici l’information demandée : elle est envoyée à la télé.", "Type the requested information here: it is sent to the TV."), new Pair("Remplissez le champ : %1$s.", "Fill in the field: %1$s."), new Pair("Regardez la télé : c’est enregistré. Vous pouvez fermer cette page.", "Look at the TV: it is saved. You can close this page."), new Pair("Plus simple au téléphone : scannez ce code (même Wi-Fi que la télé), tapez l’information demandée, puis « Envoyer à la télé ».", "Easier on your phone: scan this code (same Wi-Fi as the TV), type the requested information, then “Send to the TV”."));

    public static final Map<String, String> getEN_TELEPHONE_CLES_2660() {
        return EN_TELEPHONE_CLES_2660;
    }
}
