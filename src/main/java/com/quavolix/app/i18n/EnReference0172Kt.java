/*
 * Pairs French text for Play Store update prompts (required, offered or downloaded) with English
 * text. The rows form one map built when the class loads, and the getter returns that same map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0172Kt {
    /**
     * Each Pair is French first, English second, and no row has a format argument. The prompts
     * come as title and message pairs: a required update, an available version, then a downloaded
     * update with its restart action. The last row labels the diagnostics entry for that decision.
     */
    private static final Map<String, String> EN_REFERENCE_0172 = Ranges.mapOf(new Pair("Version Google Play : les mises \u00e0 jour du Play Store peuvent \u00eatre impos\u00e9es ou propos\u00e9es selon les r\u00e9glages de Sowedo ; jamais pendant une lecture.",
            "Google Play version: Play Store updates can be required or offered according to Velmora\u2019s settings; never during playback."),
            new Pair("Mise \u00e0 jour requise", "Update required"),
            new Pair("Une nouvelle version de l\u2019appli est n\u00e9cessaire pour continuer.", "A new version of the app is needed to continue."),
            new Pair("Nouvelle version disponible", "New version available"),
            new Pair("Une nouvelle version de l\u2019appli est disponible sur le Play Store.", "A new version of the app is available on the Play Store."),
            new Pair("Mise \u00e0 jour pr\u00eate", "Update ready"),
            new Pair("La nouvelle version est t\u00e9l\u00e9charg\u00e9e.", "The new version has been downloaded."),
            new Pair("Red\u00e9marrer pour installer", "Restart to install"),
            new Pair("Mise \u00e0 jour Google Play", "Google Play update"),
            new Pair("Ce que l\u2019appli a d\u00e9cid\u00e9 pour la mise \u00e0 jour propos\u00e9e par le Play Store (impos\u00e9e, propos\u00e9e, rien) et pourquoi. Diagnostic seulement.",
            "What the app decided for the update offered by the Play Store (required, offered, nothing) and why. Diagnostics only."));

    public static final Map<String, String> getEN_REFERENCE_0172() { return EN_REFERENCE_0172; }
}
