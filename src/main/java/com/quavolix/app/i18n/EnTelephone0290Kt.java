/*
 * Supplies English text for phone-side messages about auto-close, restart, guide updates on hold
 * and licence checks, as one static map from French text to English.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnTelephone0290Kt {
    /**
     * The %1$d and %1$s placeholders stay in the English with the same index and type, so one
     * argument fills either text. The French keys use the curly apostrophe ’, which a straight '
     * would not match.
     */
    private static final Map<String, String> EN_TELEPHONE_0290 = Ranges.mapOf(new Pair("Fermeture automatique de l’appli après %1$d min sans usage.", "Automatic close after %1$d min of inactivity."), new Pair("Redémarrage automatique de l’appli après %1$d min en arrière-plan.", "Automatic restart after %1$d min in the background."), new Pair("Guide en attente : le téléphone est en économie d’énergie.", "Guide on hold: the phone is in power saving mode."), new Pair("Guides des pays en attente : pas de Wi-Fi.", "Country guides on hold: no Wi-Fi."), new Pair("Vérification impossible pour le moment. Réessayez plus tard.", "Check not possible right now. Please try again later."), new Pair("Licence vérifiée : %1$s", "Licence checked: %1$s"));

    public static final Map<String, String> getEN_TELEPHONE_0290() {
        return EN_TELEPHONE_0290;
    }
}
