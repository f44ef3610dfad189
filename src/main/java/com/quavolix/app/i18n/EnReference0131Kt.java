/*
 * Maps French texts about activating a lifetime licence before the trial ends to English. A static
 * getter returns the whole map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0131Kt {
    /**
     * The short button labels and the longer sentences are separate keys. A lookup must use the
     * exact French text, including the typographic apostrophe in "l’essai" and the › separator in
     * the Settings path.
     */
    private static final Map<String, String> EN_REFERENCE_0131 = Ranges.mapOf(new Pair("Activer la licence", "Activate licence"), new Pair("Activer maintenant", "Activate now"), new Pair("Licence à vie : payez dès maintenant, sans attendre la fin de l\u2019essai.", "Lifetime licence: pay right away, without waiting for the trial to end."), new Pair("Vous pouvez activer votre licence à vie dès maintenant, sans attendre la fin de l\u2019essai.", "You can activate your lifetime licence right now, without waiting for the trial to end."), new Pair("Réglages › Ma licence : vous pouvez activer votre licence à vie à tout moment, sans attendre la fin de l\u2019essai.", "Settings › My licence: you can activate your lifetime licence at any time, without waiting for the trial to end."));

    public static final Map<String, String> getEN_REFERENCE_0131() {
        return EN_REFERENCE_0131;
    }
}
