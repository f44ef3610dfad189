/*
 * Finds an ISO country code in a channel name by matching country names as whole words. The
 * constructor builds a table from every ISO country's display name in each chosen language, plus a
 * few extra spellings, all passed through the same mots normalisation. codeDans normalises the
 * channel name the same way and looks up windows of consecutive words in that table. Codes come
 * out through codeAppli, which renames GB and may add the ":PAYS" suffix.
 */
package com.quavolix.app.tv;

import java.text.Normalizer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptySet;
import unnamed.EqualsUtil;
import unnamed.Ranges;
import unnamed.SetOps;
import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.ThemeColors;

/**
 * Extrait le code pays (ISO 3166, ex. « FR ») d'après un nom de pays cité en
 * mots entiers dans un nom de chaîne. Les noms sont reconnus dans plusieurs
 * langues, plus quelques écritures courantes, après une normalisation commune
 * (accents/casse). Aucun nom reconnu : aucun code.
 */
public final class PaysParNom {

    @Deprecated
    public static final int MAX_MOTS = 6;
    @Deprecated
    public static final String SUFFIXE_PAYS = ":PAYS";

    private static final Companion Companion = new Companion(null);

    private static final List<Locale> LANGUES = ArrayUtils.listOf(new Locale[]{Locale.ENGLISH, Locale.FRENCH, new Locale("nl"), new Locale("es"), Locale.ITALIAN, Locale.GERMAN});
    /**
     * Only letters form words, so digits, hyphens and punctuation all act as separators: "TV5"
     * yields just "tv".
     */
    private static final Regex LETTRES = new Regex("\\p{L}+");
    private static final Regex MARQUES = new Regex("\\p{M}+");
    private static final Set<String> LIAISONS = SetOps.setOf(new String[]{"and", "et", "und", "en", "y", "e"});
    /**
     * The values are raw ISO codes that still go through codeAppli, so "uk" and "england" both
     * come out as "UK".
     */
    private static final Map<String, String> ECRITURES = Ranges.mapOf(new Pair("usa", "US"), new Pair("uk", "GB"), new Pair("england", "GB"), new Pair("holland", "NL"), new Pair("turkey", "TR"), new Pair("czech republic", "CZ"), new Pair("ivory coast", "CI"), new Pair("hong kong", "HK"), new Pair("bosnia", "BA"));

    private final Map<String, String> table;
    private final Set<String> autresSens;

    /// [autresSens] : codes renvoyés suffixés de « :PAYS ». [langues] : langues
    /// dans lesquelles les noms de pays sont reconnus.

    public PaysParNom() {
        this(null, null, 3, null);
    }

    public PaysParNom(Set<String> autresSens, List<Locale> langues) {
        this.autresSens = autresSens;
        LinkedHashMap<String, String> builder = new LinkedHashMap<>();
        for (String iso : Locale.getISOCountries()) {
            Iterator<Locale> iterator = langues.iterator();
            while (iterator.hasNext()) {
                Locale locale = iterator.next();
                // A Locale with an empty language and only a country gives that country's display
                // name in the given language.
                String countryName = new Locale("", iso).getDisplayCountry(locale);
                String name = CollectionUtils.joinToString(mots(countryName), " ", null, null, null, 62);
                // A display name with no letters leaves an empty joined string and adds no key.
                if (name.length() > 0) {
                    Ranges.put(builder, name, codeAppli(iso));
                }
            }
        }

        Iterator entries = ECRITURES.entrySet().iterator();
        while (entries.hasNext()) {
            Object entry = entries.next();
            Map.Entry<String, String> e = (Map.Entry<String, String>) entry;
            String key = e.getKey();
            String code = e.getValue();
            Ranges.put(builder, CollectionUtils.joinToString(mots(key), " ", null, null, null, 62), codeAppli(code));
        }

        this.table = builder;
    }

    /// Appelée par [mots] pour filtrer les mots de liaison.
    public static boolean garderMot(String s) {
        return horsLiaisons(s);
    }

    /// Appelée par [mots] pour lire le texte d'une correspondance.
    public static String texteDuMot(MatchResult match) {
        return valeurTrouvee(match);
    }

    /// Le code du premier nom de pays trouvé en mots entiers dans [nom] (à chaque
    /// position, la fenêtre la plus longue d'abord, au plus MAX_MOTS mots), ou null.
    public final String codeDans(String nom) {
        List<String> words = mots(nom);
        int size = words.size();
        for (int i = 0; i < size; i++) {
            // At each start position, windows are tried longest first, capped at MAX_MOTS words.
            // Example: "Sky Sport UK" gives "sky", "sport", "uk". The windows starting at "sky"
            // and "sport" miss, then "uk" hits and returns "UK".
            for (int l = Math.min(PaysParNom.MAX_MOTS, words.size() - i); l > 0; l--) {
                String fenetre = CollectionUtils.joinToString(words.subList(i, i + l), " ", null, null, null, 62);
                String str = this.table.get(fenetre);

                if (str != null) {
                    return str;
                }
            }
        }
        return null;
    }

    private final String codeAppli(String code) {
        // GB is always returned as "UK". It is checked before autresSens, so it never gets the
        // suffix.
        if (EqualsUtil.areEqual(code, "GB")) {
            return "UK";
        }
        // Codes listed in autresSens come back with ":PAYS" appended, for example "FR" becomes
        // "FR:PAYS".
        return this.autresSens.contains(code) ? ThemeColors.concat(code, ":PAYS") : code;
    }

    private final List<String> mots(String nom) {
        Regex lettres = LETTRES;
        // NFD decomposition plus mark stripping removes accents, and Locale.ROOT lowercasing
        // removes case, so table keys and lookups compare equal regardless of either.
        String normalized = Normalizer.normalize(nom, Normalizer.Form.NFD);
        String unaccented = MARQUES.replace(normalized, "");
        String lower = unaccented.toLowerCase(Locale.ROOT);
        Sequence<MatchResult> matches = lettres.findAll(lower, 0);
        // Letter runs are turned into strings and then filtered through texteDuMot and garderMot. Table
        // keys and lookups both go through this method, so any word dropped here is dropped on
        // both sides.
        Sequence<String> values = SequencesKt.map(matches, PaysParNom::texteDuMot);
        Sequence<String> filtered = SequencesKt.filter(values, PaysParNom::garderMot);
        return SequencesKt.toList(filtered);
    }

    private static final String valeurTrouvee(MatchResult it) {
        return it.getValue();
    }

    private static final boolean horsLiaisons(String it) {
        return !LIAISONS.contains(it);
    }

    public PaysParNom(Set set, List list, int i, DefaultConstructorMarker marker) {
        // Bit 1 of i selects an empty autresSens and bit 2 selects the default LANGUES. The
        // no-argument constructor passes 3 and so gets both defaults.
        this((i & 1) != 0 ? EmptySet.INSTANCE : set, (i & 2) != 0 ? LANGUES : list);
    }

    public static final class Companion {

        private Companion() {
        }

        public final List<Locale> getLANGUES() {
            return PaysParNom.LANGUES;
        }

        public final Regex getLETTRES() {
            return PaysParNom.LETTRES;
        }

        public final Regex getMARQUES() {
            return PaysParNom.MARQUES;
        }

        public final Set<String> getLIAISONS() {
            return PaysParNom.LIAISONS;
        }

        public final Map<String, String> getECRITURES() {
            return PaysParNom.ECRITURES;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
