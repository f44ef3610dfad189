/*
 * Extracts a country code from the head of a channel name and builds the "#noms:" suffix used in
 * guide keys. prefixePaysDuNom matches COUNTRY_PREFIX against the name, uppercases the captured
 * code and accepts it only when KNOWN_COUNTRIES holds it. It then hands the code to PrefixesPays
 * for normalisation. Unknown or absent codes give null.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Locale;
import java.util.Set;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import unnamed.SetOps;

/**
 * Préfixes de pays en tête des noms de chaînes ("FR: TF1", "FR - France 2"…)
 * et suffixe de noms des clés.
 */
public final class RattacheurGuideKt {

    public static final int EXEMPLES_MAX = 5;
    /**
     * Optional spaces and an optional opening '[', '(' or '|' come first, then two to four
     * letters captured as group 1. A closing ']', ')', '|', ':' or '-' is required, so "FR: Name"
     * and "[fr] Name" match while "FR Name" does not.
     */
    private static final Regex COUNTRY_PREFIX =
            new Regex("^\\s*[\\[(|]?\\s*([A-Za-z]{2,4})\\s*[\\])|:\\-]\\s*");
    private static final Set<String> KNOWN_COUNTRIES = SetOps.setOf(new String[]{
            "FR", "FRA", "BE", "BEL", "CH", "LU", "MC", "NL", "VL", "UK", "GB", "US", "USA",
            "DE", "GER", "ES", "ESP", "IT", "ITA", "PT", "POR", "AR", "TR", "PL", "RU", "CA",
            "QC", "AF", "IN", "PK", "SE", "NO", "DK", "FI", "GR", "RO", "BG", "HU", "CZ", "SK",
            "HR", "RS", "AL", "MA", "DZ", "TN", "EG", "LB", "SA", "AE", "IR", "IL", "BR", "MX",
            "LAT", "AU", "NZ", "JP", "KR", "CN", "AT", "IE", "EXYU", "ARB"});

    public static final Regex getCOUNTRY_PREFIX() {
        return COUNTRY_PREFIX;
    }

    public static final Set<String> getKNOWN_COUNTRIES() {
        return KNOWN_COUNTRIES;
    }

    /**
     * Code pays en tête du nom (« FR: TF1 », « FR - France 2 »), sous sa forme
     * normalisée par {@code PrefixesPays.normaliser} s'il fait partie des codes
     * connus ; sinon null.
     */
    public static final String prefixePaysDuNom(String nom) {
        String codeBrut;
        // Throws NullPointerException on a null name before any matching.
        nom.getClass();
        MatchResult find = COUNTRY_PREFIX.find(nom, 0);
        if (find == null || (codeBrut = find.getGroupValues().get(1)) == null) {
            return null;
        }
        // Uppercasing with Locale.ROOT lets "fr" match the uppercase set entries without depending
        // on the device locale.
        String upperCase = codeBrut.toUpperCase(Locale.ROOT);
        upperCase.getClass();
        if (!KNOWN_COUNTRIES.contains(upperCase)) {
            upperCase = null;
        }
        if (upperCase != null) {
            return PrefixesPays.INSTANCE.normaliser(upperCase);
        }
        return null;
    }

    /** Suffixe « #noms: » suivi des noms ; vide si les noms sont vides. */
    public static final String suffixeNoms(String noms) {
        // A null argument throws here. An empty one gives "", so no bare "#noms:" marker is ever
        // produced; "a,b" gives "#noms:a,b".
        noms.getClass();
        if (noms.length() == 0) {
            return "";
        }
        return "#noms:" + noms;
    }
}
