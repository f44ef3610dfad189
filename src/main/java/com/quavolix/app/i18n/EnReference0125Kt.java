/*
 * Maps three French texts about a required update to English. The whole map is handed out through
 * one static getter, so callers look up a French string and get its English line.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0125Kt {
    /**
     * The second pair has two positional placeholders: %1$s is the required version and %2$s the
     * installed one. The English keeps both, so the same arguments fill either language.
     */
    private static final Map<String, String> EN_REFERENCE_0125 = Ranges.mapOf(new Pair("Mise à jour nécessaire", "Update required"), new Pair("La version %1$s est nécessaire pour continuer (vous avez la %2$s). Choisissez Installer.", "Version %1$s is required to continue (you have %2$s). Choose Install."), new Pair("Erreurs de lecture : l\u2019appareil indique s\u2019il est en Wi-Fi ou en câble. Une mise à jour peut maintenant être rendue obligatoire.", "Playback errors: the device now says whether it is on Wi-Fi or on a cable. An update can now be made mandatory."));

    public static final Map<String, String> getEN_REFERENCE_0125() {
        return EN_REFERENCE_0125;
    }
}
