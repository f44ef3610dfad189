/*
 * Ranks guide proposals against the user's country. paysDuCanal derives a channel's country from
 * its declared keys or from its name prefix. rang compares that country with the user's, and
 * aProposerDAbord turns the rank into a yes or no. guideAUtiliser is a separate check on a set
 * that holds a single element.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Locale;
import java.util.Set;

import unnamed.CollectionUtils;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.StringUtils;
import unnamed.TextOps;

/**
 * Les propositions de guide, classées selon le pays de l'utilisateur.
 */
public final class PaysPropositions {

    public static final PaysPropositions INSTANCE = new PaysPropositions();

    private PaysPropositions() {}

    /**
     * Declared best first: the user's country, then channels with no known country, then other
     * countries.
     */
    public enum Rang {
        BON_PAYS,
        SANS_PAYS,
        AUTRE_PAYS;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries<Rang> getEntries() {
            return ENTRIES;
        }
    }

    /** Vrai sauf pour une chaîne d'un autre pays. */
    public final boolean aProposerDAbord(Rang rang) {
        rang.getClass();
        return rang != Rang.AUTRE_PAYS;
    }

    /**
     * Vrai sans guide, ou quand l'ensemble ne compte pas exactement un
     * élément ; sinon, seulement si cet élément correspond au guide.
     */
    public final boolean guideAUtiliser(String guide, Set<String> chainesDuFond) {
        chainesDuFond.getClass();
        if (guide == null) return true;
        if (chainesDuFond.size() != 1) return true;
        // The comparison ignores case, so "FR" and "fr" agree.
        return TextOps.equalsIgnoreCase(CollectionUtils.first(chainesDuFond), guide);
    }

    /**
     * Le pays d'une chaîne : l'unique pays déclaré, sinon le préfixe du nom
     * avant le point (2 ou 3 lettres) s'il est connu ; sinon null.
     */
    public final String paysDuCanal(Set<String> delClés, String nom, Set<String> connus) {
        delClés.getClass();
        nom.getClass();
        connus.getClass();
        // A single declared key wins over the name and is uppercased, so {"fr"} gives "FR". With
        // zero or several keys, the name prefix is used instead.
        if (delClés.size() == 1) {
            return CollectionUtils.first(delClés).toUpperCase(Locale.ROOT);
        }
        String prefixe = StringUtils.substringBefore(nom, '.', "").toUpperCase(Locale.ROOT);
        int n = prefixe.length();
        // Only 2- or 3-letter prefixes count: "uk.bbc one" gives "UK", which is normalized to "GB"
        // and kept only if connus contains it. "sport.x" has five letters and gives null.
        if (2 <= n && (n < 4)) {
            String iso = PrefixesPays.INSTANCE.normaliser(prefixe);
            return connus.contains(iso) ? iso : null;
        }
        return null;
    }

    /**
     * Le rang d'une chaîne selon le pays de l'utilisateur et le sien
     * ({@link #paysDuCanal}). Sans pays utilisateur, tout est du bon pays.
     */
    public final Rang rang(String pays, String paysDuCanal) {
        // With no user country nothing is demoted, and the channel's own country is not consulted.
        if (pays == null) return Rang.BON_PAYS;
        if (paysDuCanal == null) return Rang.SANS_PAYS;
        return paysDuCanal.equalsIgnoreCase(pays) ? Rang.BON_PAYS : Rang.AUTRE_PAYS;
    }
}
