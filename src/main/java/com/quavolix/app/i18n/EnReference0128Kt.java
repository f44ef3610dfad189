/*
 * Maps the French status texts of the activation screen to English and returns the map through a
 * static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0128Kt {
    /**
     * The entry with %1$s takes one string argument, which goes where the site is named. No other
     * value has a placeholder, so each can be shown as returned.
     */
    private static final Map<String, String> EN_REFERENCE_0128 = Ranges.mapOf(new Pair("Préparation du code\u2026", "Preparing the code\u2026"), new Pair("Code pas encore disponible : nouvel essai dans quelques secondes.", "Code not available yet: trying again in a few seconds."), new Pair("Licence déjà active : vérification\u2026", "Licence already active: checking\u2026"), new Pair("Ou allez sur %1$s et tapez ce code.", "Or go to %1$s and type this code."), new Pair("Version APK : l'écran d'activation montre un code et un QR propres à l'appareil, et se ferme seul dès que la licence est active.", "APK version: the activation screen shows a code and a QR code for this device, and closes by itself as soon as the licence is active."));

    public static final Map<String, String> getEN_REFERENCE_0128() {
        return EN_REFERENCE_0128;
    }
}
