/*
 * Groups catalog entries that are versions of one channel, and stores the one-line-per-channel
 * setting in the private preferences file quavolix_versions_tv. versionsDe finds an entry by
 * external id in the page's channel list, gathers the entries that share its VersionsTv key, sorts
 * them by rank and caches the last answer in memo. representant picks one entry of such a group
 * through VersionsTv.choisir.
 */
package com.quavolix.app.ui.tv;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.catalog.CatalogItem;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import kotlin.comparisons.ComparisonsKt;
import kotlin.Triple;
import unnamed.StringUtils;
import unnamed.VersionSelector;
import unnamed.ArrayUtils;

public final class ChangementVersionTv {
    private static final Companion Companion = new Companion(null);

    @Deprecated
    public static final String CLE_UNE_LIGNE_PAR_CHAINE = "marvin_une_ligne_par_chaine";
    private final SharedPreferences memoire;
    private final TvPage page;
    /**
     * Single-answer cache: key is the external id and source the list instance it was computed
     * from. The list is compared by reference, so a new list from getChannels$app invalidates the
     * cache, while changes inside the same list do not.
     */
    private Triple memo;

    public ChangementVersionTv(TvPage page) {
        page.getClass();
        this.page = page;
        memoire = page.getActivity$app()
                .getSharedPreferences("quavolix_versions_tv", Context.MODE_PRIVATE);
    }

    public static String externalId(CatalogItem item) {
        return externalIdOf(item);
    }

    public final boolean getUneLigneParChaine() {
        return memoire.getBoolean(CLE_UNE_LIGNE_PAR_CHAINE, false);
    }

    public final void setUneLigneParChaine(boolean valeur) {
        memoire.edit().putBoolean(CLE_UNE_LIGNE_PAR_CHAINE, valeur).apply();
    }

    /** Entrée qui représente un groupe de versions d'une même chaîne. */
    public final CatalogItem representant(List<CatalogItem> versions) {
        versions.getClass();
        // With only one version the choice is trivial, so choisir is skipped.
        if (versions.size() == 1) return CollectionUtils.first(versions);
        VersionsTv versionsTv = VersionsTv.INSTANCE;
        return versionsTv.choisir(versions, null,
                new VersionSelector((byte) 28));
    }

    /**
     * Versions de la même chaîne que l'entrée donnée, de la mieux classée à la moins bien classée ;
     * le dernier résultat est gardé tant que l'identifiant et le catalogue ne changent pas.
     */
    public final List<CatalogItem> versionsDe(String externalId) {
        // A null id, and later an id that is not found, return an empty list without touching
        // memo.
        if (externalId == null) return EmptyList.INSTANCE;
        List<CatalogItem> catalogue = page.getChannels$app();
        Triple memo = this.memo;
        if (memo != null && EqualsUtil.areEqual(memo.getFirst(), externalId)
                && memo.getSecond() == catalogue) return (List<CatalogItem>) memo.getThird();
        CatalogItem choisi = catalogue.stream()
                .filter(item -> EqualsUtil.areEqual(item.getExternalId(), externalId))
                .findFirst().orElse(null);
        if (choisi == null) return EmptyList.INSTANCE;
        String cle = VersionsTv.INSTANCE.cle(choisi.getName());
        // delimiteur is the key's text before the first '|' with trailing spaces trimmed, or the
        // whole key if there is no '|': a key such as "abc |x" gives "abc". It serves as a
        // case-insensitive name-prefix pre-filter before the full keys are compared.
        String delimiteur = cle != null ? StringUtils.trimEnd(StringUtils.substringBefore(cle, '|',
                cle), ' ') : null;
        List<CatalogItem> resultat;
        // Without a key, the entry is its own only version.
        if (cle == null || delimiteur == null) {
            resultat = ArrayUtils.listOf(choisi);
        } else {
            List<CatalogItem> filtre = catalogue.stream()
                    .filter(item -> StringUtils.startsWith(item.getName(), delimiteur, true)
                            && EqualsUtil.areEqual(VersionsTv.INSTANCE.cle(item.getName()), cle))
                    .collect(Collectors.toList());
            resultat = CollectionUtils.sortedWith(filtre, new Comparator<CatalogItem>() {
                @Override
                public final int compare(CatalogItem a, CatalogItem b) {
                    VersionsTv versionsTv = VersionsTv.INSTANCE;
                    // b is passed before a, so higher ranks sort first; compareNullable decides
                    // where entries with no rank go.
                    return ComparisonsKt.compareValues(versionsTv.rang(b.getName()),
                            versionsTv.rang(a.getName()));
                }
            });
        }
        // Single-entry results are cached as well.
        this.memo = new Triple(externalId, catalogue, resultat);
        return resultat;
    }

    private static final String externalIdOf(CatalogItem $this) {
        $this.getClass();
        return $this.getExternalId();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

    }
}
