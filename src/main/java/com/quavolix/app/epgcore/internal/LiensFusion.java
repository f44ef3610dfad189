/*
 * Builds the guide-link targets used to merge one provider's streams with links from other
 * providers, and a stable text signature of those targets. `cibles` keeps only the secondary
 * provider's links and indexes them by variant. It then matches each anchor row's channel key
 * against that index, giving a map from stream name to link. `signature` turns such a map into a
 * comma-joined string ordered by key, so equal mappings give equal strings. `fournisseursLies`
 * works the other way, collecting providers whose links use the given provider as donor provider.
 * Every method is stateless and reached through `INSTANCE`.
 */
package com.quavolix.app.epgcore.internal;

import androidx.annotation.NonNull;

import com.quavolix.app.epg.ChannelVariants;
import com.quavolix.app.epgcore.LienGuide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.ComparisonUtils;
import unnamed.EmptyMapSentinel;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.Ranges;

/**
 * Cibles et signature de la fusion des liens de guide entre fournisseurs.
 */
public final class LiensFusion {

    public static final LiensFusion INSTANCE = new LiensFusion();

    private LiensFusion() {
    }

    /**
     * Signature du lot des cibles, triées par clé : chaque clé est suivie de son donneur et du nom de la
     * source de ce donneur.
     */
    @NonNull
    public String signature(@NonNull Map<String, LienGuide> cibles,
                                   @NonNull Function1 nomGuide) {
        // Sorting by key makes the signature independent of the map's iteration order, which for
        // the `HashMap` built by `cibles` is not predictable.
        List tries = CollectionUtils.sortedWith(cibles.entrySet(),
                (Comparator<Map.Entry<String, LienGuide>>) (gauche, droite) ->
                        ComparisonUtils.compareValues(gauche.getKey(), droite.getKey()));
        // Each entry becomes key>donor@name, and a null name becomes empty; for example key "A"
        // with donor "p|B" and name "G" gives "A>p|B@G".
        return CollectionUtils.joinToString(tries, ",", null, null, element -> {
            var entree = (Map.Entry<String, LienGuide>) element;
            String nom = (String) nomGuide.invoke(entree.getValue().getDonneurFournisseur());
            return entree.getKey() + ">" + entree.getValue().getDonneur()
                    + "@" + (nom == null ? "" : nom);
        }, 30);
    }

    /**
     * Cibles de la fusion : pour chaque flux de l'ancrage, le lien de ce fournisseur dont la variante
     * correspond, sauf s'il désigne le flux lui-même comme donneur.
     */
    @NonNull
    public Map<String, LienGuide> cibles(@NonNull List<LienGuide> tousLesLiens, @NonNull String fournisseurSecondaire,
                                               @NonNull List<? extends Pair> ancrage) {
        List<LienGuide> liens = new ArrayList<>();
        for (LienGuide lien : tousLesLiens) {
            if (EqualsUtil.areEqual(lien.getFournisseur(), fournisseurSecondaire)) {
                liens.add(lien);
            }
        }
        // With no link for this provider there is nothing to match, so the shared empty map is
        // returned without building anything.
        if (liens.isEmpty()) {
            return EmptyMapSentinel.INSTANCE;
        }
        // Un lien par variante : le dernier rencontré l'emporte.
        Map<String, LienGuide> parQualite = new LinkedHashMap<>(
                Math.max(16, Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(liens, 10))));
        for (LienGuide lien : liens) {
            parQualite.put(lien.getVariante(), lien);
        }
        Map<String, LienGuide> cibles = new HashMap<>();
        for (Pair n : ancrage) {
            String nom = (String) n.getFirst();
            // Rows whose channel key has no link of that variant are skipped and get no target.
            LienGuide lien = parQualite.get(ChannelVariants.INSTANCE.key((String) n.getSecond()));
            // A link whose donor is this provider plus "|" plus the stream name would point the
            // stream at itself; with provider "p2" and stream "X", donor "p2|X" is dropped.
            if (lien != null && !EqualsUtil.areEqual(lien.getDonneur(), fournisseurSecondaire + "|" + nom)) {
                // If the anchor repeats a stream name, the last matching row overwrites the
                // earlier one.
                cibles.put(nom, lien);
            }
        }
        return cibles;
    }

    /**
     * Noms des autres fournisseurs dont des liens ont ce fournisseur pour donneur.
     */
    @NonNull
    public Set<String> fournisseursLies(@NonNull List<LienGuide> tousLesLiens,
                                               @NonNull String fournisseurPrincipal) {
        List<LienGuide> liens = new ArrayList<>();
        for (LienGuide lien : tousLesLiens) {
            // The provider's own links are excluded even when they name it as donor provider.
            if (EqualsUtil.areEqual(lien.getDonneurFournisseur(), fournisseurPrincipal)
                    && !EqualsUtil.areEqual(lien.getFournisseur(), fournisseurPrincipal)) {
                liens.add(lien);
            }
        }
        List<String> fournisseurs = new ArrayList<>(IterableUtils.collectionSizeOrDefault(liens, 10));
        for (LienGuide lien : liens) {
            fournisseurs.add(lien.getFournisseur());
        }
        // Several links from the same provider collapse to one name in the set.
        return CollectionUtils.toSet(fournisseurs);
    }
}
