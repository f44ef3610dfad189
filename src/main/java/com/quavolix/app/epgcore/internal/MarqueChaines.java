/*
 * Tells whether two channel names share a brand word. Both names go through `ChannelVariants.key`,
 * then `StringUtils.substringBefore` on '|'. They are then normalised to unaccented lowercase
 * alphanumerics separated by single spaces. Only words of at least three letters, with no digit
 * and not in the generic list, are kept, and two names match when their word sets intersect.
 */
package com.quavolix.app.epgcore.internal;

import androidx.annotation.NonNull;

import com.quavolix.app.epg.ChannelVariants;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.text.Regex;

import unnamed.CollectionUtils;
import unnamed.SetOps;
import unnamed.StringUtils;

/**
 * Décide si deux noms de chaînes partagent une marque, c'est-à-dire au moins un mot de marque commun.
 */
public final class MarqueChaines {

    public static final MarqueChaines INSTANCE = new MarqueChaines();

    private MarqueChaines() {
    }

    /**
     * The entries are lowercase and unaccented because they are compared after normalisation.
     */
    private static final Set<String> GENERIQUES = SetOps.setOf(new String[]{
            "the", "les", "des", "une",
            "chaine", "chaines", "channel", "channels",
            "plus", "max", "tele", "television",
            "direct", "live", "france",
            "cinema", "sport", "sports", "news",
            "info", "infos", "kids", "music", "musique",
            "movies", "movie", "film", "films", "series", "docs",
            "hd", "fhd", "uhd"});

    /**
     * After NFD decomposition, accents become separate combining marks that this pattern removes.
     */
    private static final Regex ACCENTS = new Regex("\\p{M}+");

    private static final Regex NON_ALNUM = new Regex("[^a-z0-9]+");

    /** Sans accents, en minuscules, chaque suite de caractères non alphanumériques devenue une espace. */
    @NonNull
    private String norm(@NonNull String valeur) {
        // Steps run in order: decompose, strip marks, lowercase with the root locale, turn each
        // non-alphanumeric run into one space, trim; "Télé-Star HD" becomes "tele star hd".
        return StringUtils.trim(
                NON_ALNUM.replace(
                        (ACCENTS.replace(
                                        Normalizer.normalize(valeur, Normalizer.Form.NFD),
                                        "")).toLowerCase(Locale.ROOT),
                        " ")).toString();
    }

    /**
     * Mots de marque d'un nom : mots d'au moins trois lettres, sans chiffre, hors mots génériques.
     */
    @NonNull
    public Set<String> motsMarque(@NonNull String canal) {
        String nom = ChannelVariants.INSTANCE.key(canal);
        List<String> mots = new ArrayList<>();
        for (String mot : StringUtils.split(norm(StringUtils.substringBefore(nom, '|', nom)), new char[]{' '}, 0, 6)) {
            // From "tele star hd", "tele" is generic and "hd" is too short, so only "star"
            // remains.
            if (mot.length() >= 3
                    && mot.chars().allMatch(Character::isLetter)
                    && !GENERIQUES.contains(mot)) {
                mots.add(mot);
            }
        }
        return CollectionUtils.toSet(mots);
    }

    /** Vrai lorsque les deux noms comptent au moins un mot de marque en commun. */
    public boolean memeMarque(@NonNull String guide, @NonNull String flux) {
        // "Star HD" and "Star Cinema" match on "star", while two names made only of generic words
        // never match.
        return !CollectionUtils.intersect(motsMarque(guide), motsMarque(flux)).isEmpty();
    }
}
