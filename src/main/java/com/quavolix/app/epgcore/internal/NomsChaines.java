/*
 * Normalized channel names are mapped to a canonical form, checked against a set of discontinued
 * channels, and matched against the names a guide offers when they differ by a single letter.
 * alias looks in a local table before Concordance.INSTANCE. ressemblant and ressemblants filter
 * candidates the same way: by length, by uneLettreDePres and by identical digit sequences. The
 * first of the two also requires that only one distinct candidate remains. The two patterns are
 * only held here and handed out through getters, and none of the static tables is modified, so
 * INSTANCE needs no particular call order.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.concordance.Concordance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import kotlin.text.Regex;
import unnamed.Ranges;
import unnamed.SetOps;

/**
 * Connaissance des noms de chaîne : alias, chaînes disparues et noms voisins.
 */
public final class NomsChaines {

    private NomsChaines() {}

    /** Indicateurs techniques dans un nom (fps, hdr, multi…). */
    public static final Regex MENTIONS =
            new Regex("\\b(?:raw|(?:25|30|50|60)\\s*fps|multi\\s*sub|multi|lq|hq|8k|hdr10|hdr|dolby|atmos)\\b");
    /**
     * Matches a bracketed segment such as "[HD]", up to the first closing bracket.
     */
    public static final Regex CROCHETS = new Regex("\\[[^\\]]*]");

    /**
     * Lookup is exact, so keys are written in the lowercase, accent-free spelling the caller must
     * pass. Several keys can share one value: "bfm marseille" and "bfm provence" both give "bfm
     * marseille provence".
     */
    private static final Map<String, String> ALIAS = Ranges.mapOf(
            new Pair("rtbf la une", "la une"),
            new Pair("la une rtbf", "la une"),
            new Pair("rtbf la deux", "la deux"),
            new Pair("rtbf la trois", "la trois"),
            new Pair("histoire tv", "histoire"),
            new Pair("bfm marseille", "bfm marseille provence"),
            new Pair("bfm provence", "bfm marseille provence"),
            new Pair("bfm nice", "bfm nice cote d azur"),
            new Pair("bfm littoral", "bfm grand littoral"),
            new Pair("bfm lille", "bfm grand lille"),
            new Pair("bfm toulon", "bfm toulon var"),
            new Pair("france 24 francais", "france 24"),
            new Pair("euronews francais", "euronews"),
            new Pair("c news", "cnews"),
            new Pair("lcp assemblee nationale", "lcp"),
            new Pair("mtv france", "mtv"));

    /**
     * Exact-match membership, so "C8" or "c8 " is not found; the name must already be normalized.
     */
    private static final Set<String> DISPARUES = SetOps.setOf(new String[]{
            "c8", "d8", "direct 8", "nt1", "itele", "france o", "gong", "direct star"});

    public static final NomsChaines INSTANCE = new NomsChaines();

    /** Alias local, puis celui de la concordance s'il y en a un. */
    public final String alias(String norm) {
        // Throws NullPointerException on a null name before any lookup.
        norm.getClass();
        String local = ALIAS.get(norm);
        // The local result, not the raw name, is what the concordance sees, so the two tables
        // chain: "c news" becomes "cnews" here, then "cnews" is looked up in Concordance, and a
        // null answer there keeps "cnews".
        String local2 = (local == null) ? norm : local;
        String concord = Concordance.INSTANCE.alias(local2);
        return (concord == null) ? local2 : concord;
    }

    public final boolean disparue(String norm) {
        norm.getClass();
        return DISPARUES.contains(norm);
    }

    public final Regex getCROCHETS() {
        return CROCHETS;
    }

    public final Regex getMENTIONS() {
        return MENTIONS;
    }

    /** Longueur minimale d'un nom pour lui chercher des voisins. */
    private static final int LONGUEUR_MIN = 9;

    /**
     * Keeps the digits in their order, so "france 24" gives "24" and "bfm 2 paris 1" gives "21". A
     * name with no digits only ever matches another name with no digits.
     */
    private final String chiffres(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) b.append(c);
        }
        return b.toString();
    }

    /**
     * Une chaîne du guide que {@code nom} désigne —
     * un écart d'une lettre et les mêmes chiffres —, ou null. Null aussi
     * quand deux candidats différents se présentent.
     */
    public final String ressemblant(String nom, Collection<String> disponibles) {
        nom.getClass();
        disponibles.getClass();
        // Names under LONGUEUR_MIN (9) characters never match, on either side; "bfm paris" is the
        // shortest name that can.
        if (nom.length() < LONGUEUR_MIN) return null;
        String chiffres = chiffres(nom);
        String trouvee = null;
        for (String candidate : disponibles) {
            if (candidate.length() < LONGUEUR_MIN) continue;
            if (!uneLettreDePres(nom, candidate)) continue;
            // "france 24 hd" and "france 25 hd" are one letter apart, but their digits "24" and
            // "25" differ, so that candidate is skipped.
            if (!EqualsUtil.areEqual(chiffres(candidate), chiffres)) continue;
            // A second, different candidate makes the answer ambiguous and returns null at once;
            // the same name listed twice in disponibles is not a conflict.
            if (trouvee != null && !trouvee.equals(candidate)) return null;
            trouvee = candidate;
        }
        return trouvee;
    }

    /** Toutes celles que {@code nom} désigne ainsi, sans doublons. */
    public final List<String> ressemblants(String nom, Collection<String> disponibles) {
        nom.getClass();
        disponibles.getClass();
        // Returns the shared EmptyList.INSTANCE rather than a new list.
        if (nom.length() < LONGUEUR_MIN) return EmptyList.INSTANCE;
        String chiffres = chiffres(nom);
        ArrayList<String> trouvees = new ArrayList<>();
        for (String candidate : disponibles) {
            if (candidate.length() >= LONGUEUR_MIN
                    && uneLettreDePres(nom, candidate)
                    && EqualsUtil.areEqual(chiffres(candidate), chiffres)) {
                trouvees.add(candidate);
            }
        }
        // The pass through a set removes candidates that appear more than once in disponibles.
        return CollectionUtils.toList(CollectionUtils.toSet(trouvees));
    }

    /**
     * Les deux noms diffèrent-ils d'exactement une lettre (remplacée,
     * ajoutée ou ôtée) ? Égaux → faux.
     */
    public final boolean uneLettreDePres(String a, String b) {
        a.getClass(); b.getClass();
        // Identical names are not one letter apart, so a channel never matches itself.
        if (a.equals(b)) return false;
        // A length gap of more than one cannot be a single edit.
        if (a.length() - b.length() > 1 || a.length() - b.length() < -1) return false;
        String longue = a.length() >= b.length() ? a : b;
        String courte = a.length() >= b.length() ? b : a;
        // p stops at the first differing position, or at courte.length() when the shorter name is
        // a prefix of the longer.
        int p = 0;
        while (p < courte.length() && longue.charAt(p) == courte.charAt(p)) p++;
        // With equal lengths only a substitution is possible, so everything after p must match:
        // "bfm parix" against "bfm paris" stops at p = 8 and compares two empty tails.
        if (longue.length() == courte.length()) {
            return longue.substring(p + 1).equals(courte.substring(p + 1));
        }
        // With lengths one apart, the extra character of longue sits at p and is skipped. "c news
        // info" against "cnews info" stops at p = 1, and both tails are then "news info".
        return longue.substring(p + 1).equals(courte.substring(p));
    }
}
