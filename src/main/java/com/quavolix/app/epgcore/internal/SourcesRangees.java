/*
 * Turns a stored source name into its two-letter country and a menu label. Country-guide names are
 * the STOCKAGE_PAYS prefix, followed by a code and an optional _SECOURS suffix. The few other
 * guides are looked up in the fixed INVERSE table.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Locale;
import java.util.Map;

import unnamed.TextMatch;
import unnamed.Ranges;
import kotlin.Pair;
import unnamed.StringUtils;

/**
 * Les noms rangés dans la table des sources, relus sans Android.
 */
public final class SourcesRangees {

    public static final SourcesRangees INSTANCE = new SourcesRangees();

    private SourcesRangees() {}

    private static final String STOCKAGE_PAYS = "EXTERNAL_IPTVEPG_";

    /** Les guides qui ne sont pas des guides-pays IPTV-EPG, avec leur pays. */
    private static final Map<String, String> INVERSE = Ranges.mapOf(
            new Pair("EXTERNAL_FR_XMLTVFR_1084", "FR"),
            new Pair("EXTERNAL_FR_EPGSHARE_0358", "FR"),
            new Pair("EXTERNAL_BE_EPGSHARE_0358", "BE")
    );

    /** Un guide-pays IPTV-EPG, principal ou secours. */
    public boolean estGuideDePays(String nom) {
        return TextMatch.startsWith(nom, STOCKAGE_PAYS, false);
    }

    /** Une source de secours : guide IPTV-EPG de rattrapage. */
    public boolean estSecours(String nom) {
        return estGuideDePays(nom) && TextMatch.endsWith(nom, "_SECOURS", false);
    }

    /** Le nom tel qu'on le lit au menu, ou null si l'on ne déchiffre pas. */
    public String etiquette(String nom) {
        String pays = pays(nom);
        if (pays == null) return null;
        // Names found only in INVERSE, such as EXTERNAL_BE_EPGSHARE_0358, read ALT BE.
        if (!estGuideDePays(nom)) return "ALT " + pays;
        // Example: EXTERNAL_IPTVEPG_DE_SECOURS gives pays DE and the label IPTV-EPG DE 2.
        if (estSecours(nom)) return "IPTV-EPG " + pays + " 2";
        return "IPTV-EPG " + pays;
    }

    /** Le code pays à deux lettres de la clé, ou null. */
    public String pays(String nom) {
        // The table is checked first, so its names never go through prefix stripping.
        if (INVERSE.containsKey(nom)) return INVERSE.get(nom);
        if (!TextMatch.startsWith(nom, STOCKAGE_PAYS, false)) return null;
        String code = StringUtils.removeSuffix(StringUtils.removePrefix(nom, STOCKAGE_PAYS), "_SECOURS")
                .toUpperCase(Locale.ROOT);
        // After the prefix and suffix are stripped, only exactly two letters count:
        // EXTERNAL_IPTVEPG_FRA gives null, and etiquette then returns null too.
        return code.length() == 2 ? code : null;
    }
}
