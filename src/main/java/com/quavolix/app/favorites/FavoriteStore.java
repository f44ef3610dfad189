/*
 * Keeps favourite catalogue ids on the device as string sets in the profile's "quavolix_favorites"
 * preferences, one set per provider key and catalogue kind. The constructor runs a one-time import
 * of older film and series favourites into the sets of the provider that first opens the store.
 * That import is marked by "legacy_owner". Reads go through ids, which items resolves into
 * CatalogItem objects, and toggle is the only writer after the import. Each toggle also schedules
 * a backup.
 */
package com.quavolix.app.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.backup.BackupCoordinator;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.catalog.CatalogKind;
import com.quavolix.app.profils.Profils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptySet;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Favoris locaux gardés sur l'appareil, rangés par fournisseur et par sorte de catalogue.
 */
public final class FavoriteStore {

    public static final Companion Companion = new Companion(null);

    /** Identifiant de catégorie réservé aux favoris locaux. */
    public static final String CATEGORY_ID = "__quavolix_local_favorites__";

    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Every stored set is scoped by this key, so stores with different provider keys never see
     * each other's favourites.
     */
    private final String providerKey;

    public FavoriteStore(Context context, String providerKey) {
        this.providerKey = providerKey;
        this.context = context.getApplicationContext();
        this.prefs = Profils.INSTANCE.prefs(this.context, "quavolix_favorites");
        // The class lock keeps two stores built at the same time from both running the import.
        synchronized (FavoriteStore.class) {
            // Première ouverture : reprend les anciens favoris des films et des séries.
            if (!prefs.contains("legacy_owner")) {
                android.content.SharedPreferences vieux = Profils.INSTANCE.prefs(this.context, "quavolix_films");
                // Film favourites came from a single string set named "favorites", and a missing
                // set becomes empty.
                Set<String> anciensFilms = vieux.getStringSet("favorites", EmptySet.INSTANCE);
                Set<String> films = anciensFilms != null ? CollectionUtils.toSet(anciensFilms) : EmptySet.INSTANCE;
                Map<String, ?> tout = Profils.INSTANCE.prefs(this.context, "quavolix_series").getAll();
                LinkedHashMap<String, Object> favorisAnciens = new LinkedHashMap<>();
                for (Map.Entry<String, ?> entree : tout.entrySet()) {
                    String cle = entree.getKey();
                    Object valeur = entree.getValue();
                    // Series favourites were stored as one boolean key per id, "favorite:<id>".
                    // Only keys set to true are imported, and the prefix is stripped below to get
                    // the id.
                    if (StringUtils.startsWith(cle, "favorite:", false) && EqualsUtil.areEqual(valeur, Boolean.TRUE)) {
                        favorisAnciens.put(entree.getKey(), entree.getValue());
                    }
                }
                Iterable<String> cles = favorisAnciens.keySet();
                ArrayList<String> liste = new ArrayList<>(IterableUtils.collectionSizeOrDefault(cles, 10));
                for (String cle2 : cles) {
                    liste.add(StringUtils.removePrefix(cle2, "favorite:"));
                }
                Set<String> series = CollectionUtils.toSet(liste);
                // Writing legacy_owner with the current provider key marks the import as done and
                // records which provider received the old favourites. Stores for any later
                // provider start with empty sets.
                prefs.edit()
                        .putString("legacy_owner", this.providerKey)
                        .putStringSet(key(CatalogKind.MOVIE), films)
                        .putStringSet(key(CatalogKind.SERIES), series)
                        .apply();
            }
        }
    }

    private String key(CatalogKind kind) {
        return ThemeColors.concat(providerKey, ":", kind.name());
    }

    /** Ids enregistrés pour une sorte de catalogue. */
    public Set<String> ids(CatalogKind kind) {
        // A missing set reads as empty, so an unknown kind or provider gives no ids rather than
        // null.
        Set<String> brut = prefs.getStringSet(key(kind), EmptySet.INSTANCE);
        return brut != null ? CollectionUtils.toSet(brut) : EmptySet.INSTANCE;
    }

    public boolean contains(CatalogKind kind, String id) {
        return ids(kind).contains(id);
    }

    /**
     * Résout chaque id via le callback, ignore ceux qui ne donnent rien et trie le reste par nom.
     */
    public List<CatalogItem> items(CatalogKind kind, Function1<? super String, ? extends CatalogItem> callback) {
        Iterable<String> idsIter = ids(kind);
        Collection destination = new ArrayList<>();
        for (String element : idsIter) {
            // Ids the callback cannot resolve come back null and are left out, so the result can
            // be shorter than ids(kind).
            Object lu = callback.invoke(element);
            if (lu != null) destination.add(lu);
        }
        Collection aTrier = destination;
        final java.util.Comparator comparator = String.CASE_INSENSITIVE_ORDER;
        // Names are compared ignoring case, so "alpha" sorts before "Beta".
        return CollectionUtils.sortedWith(aTrier, new java.util.Comparator() {
            @Override
            public final int compare(Object premier, Object second) {
                return comparator.compare(((CatalogItem) premier).getName(), ((CatalogItem) second).getName());
            }
        });
    }

    /** Bascule un lot : ajoute tout si aucun n'est favori, sinon retire tout. Rend true si le lot a été ajouté. */
    public boolean toggle(CatalogKind kind, Collection<String> idElements) {
        Set<String> existants = ids(kind);
        Set<String> nouveaux = CollectionUtils.toMutableSet(existants);
        // If any one id of the batch is already a favourite, the whole batch is removed. With {a}
        // stored, toggling {a, b} leaves {} and returns false, while toggling {b, c} adds both and
        // returns true. An empty batch counts as an addition: nothing changes, but the set is
        // rewritten, a backup is scheduled and true is returned.
        boolean ajouter = true;
        if (!idElements.isEmpty()) {
            Iterator<String> iterator = idElements.iterator();
            nu:
            while (true) {
                if (iterator.hasNext()) {
                    String next = iterator.next();
                    if (nouveaux.contains(next)) {
                        ajouter = false;
                        break nu;
                    }
                } else {
                    break nu;
                }
            }
        }
        if (ajouter) {
            nouveaux.addAll(idElements);
        } else {
            nouveaux.removeAll(CollectionUtils.toSet(idElements));
        }
        prefs.edit().putStringSet(key(kind), nouveaux).apply();
        BackupCoordinator.INSTANCE.schedule(this.context);
        return ajouter;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        private Companion() {
        }
    }
}
