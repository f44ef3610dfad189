/*
 * Looks up the region code, then the language code, in the set of available countries, after
 * trimming and uppercasing each.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Locale;
import java.util.Set;

import unnamed.StringUtils;

/**
 * Le pays de l'utilisateur, tel que l'appareil le connaît. La région prime ;
 * le pays de la langue n'est qu'un repli (EN compte pour GB), et seulement
 * s'il est parmi les disponibles. Sinon null.
 */
public final class PaysAppareil {

    public static final PaysAppareil INSTANCE = new PaysAppareil();

    private PaysAppareil() {}

    public final String detecter(String region, String langue, Set<String> disponibles) {
        disponibles.getClass();
        // A region of " fr " becomes "FR"; uppercasing with Locale.ROOT keeps the result
        // independent of the device language.
        String r = (region == null) ? null : StringUtils.trim(region).toString().toUpperCase(Locale.ROOT);
        if (r == null) r = "";
        if (disponibles.contains(r)) return r;
        String majuscules = (langue == null) ? null : StringUtils.trim(langue).toString().toUpperCase(Locale.ROOT);
        String l = (majuscules == null) ? "" : majuscules;
        // "en" is tried as "GB"; any other language is tried as its own code, so "de" is tried as
        // "DE".
        String pays = "EN".equals(l) ? "GB" : l;
        if (disponibles.contains(pays)) return pays;
        return null;
    }
}
