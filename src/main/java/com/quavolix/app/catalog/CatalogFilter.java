/*
 * Helpers for filtering the catalogue: reading a provider's category ids from SQLite, keeping
 * per-provider title counts in profile preferences, judging whether a fetch looks complete against
 * those counts, and finding the hidden categories to skip. Every storage access is wrapped so that
 * a failure goes to Erreurs and the caller gets a fallback: the ids read so far, 0, nothing saved,
 * or the empty set.
 */
package com.quavolix.app.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.paysfamilles.NouvellesCategories;
import com.quavolix.app.profils.Profils;
import com.quavolix.app.tv.TvOrganizationStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.EmptySets;
import unnamed.Failure;
import unnamed.Preconditions;
import unnamed.Result;
import kotlin.Unit;

//  Règles du catalogue : catégories connues d'un fournisseur, nombre de titres vus,
//  catégories masquées à écarter. Les erreurs sont notées sans être levées.
public final class CatalogFilter {
    public static final CatalogFilter INSTANCE = new CatalogFilter();

    /**
     * Name of the preferences file, opened through Profils; each key inside is the provider and
     * the id joined by a vertical bar.
     */
    private static final String PREFS = "quavolix_catalog_seen";

    private CatalogFilter() {
    }

    //  Les identifiants externes des catégories de ce fournisseur dans la table donnée ;
    //  en cas d'erreur, elle est notée et ce qui a été lu est rendu.
    public static List<String> categoryIds(SQLiteDatabase db, String table, String fournisseur) {
        ArrayList<String> ids = new ArrayList<>();
        Object resultat;
        try {
            // The table name goes into the SQL text as is, while the provider key is bound as a
            // parameter.
            Cursor c = db.rawQuery("SELECT external_id FROM " + table + " WHERE provider_key=?", new String[]{fournisseur});
            try {
                while (c.moveToNext()) {
                    ids.add(c.getString(0));
                }
            } catch (Throwable t) {
                // On a read error the cursor is closed with the error attached, and the error is
                // rethrown to the outer catch; ids gathered before the error are kept.
                Preconditions.closeFinally(c, t);
                throw t;
            }
            c.close();
            resultat = Unit.INSTANCE;
        } catch (Throwable t) {
            resultat = new Failure(t);
        }
        // A Failure holds the error so that Result can pull it out; a success holds Unit and
        // yields no error.
        Throwable e = Result.exceptionOrNull(resultat);
        if (e != null) {
            Erreurs.INSTANCE.noter("catalog", "lire les catégories du fournisseur", e);
        }
        return ids;
    }

    //  Le nombre de titres retenu au dernier passage, 0 sinon.
    public int lastSeen(Context context, String fournisseur, String id) {
        Object primary;
        try {
            SharedPreferences p = Profils.INSTANCE.prefs(context.getApplicationContext(), PREFS);
            // For provider p and id 7 the key is p|7; a missing key gives 0.
            return p.getInt(fournisseur + "|" + id, 0);
        } catch (Throwable t) {
            primary = new Failure(t);
        }
        // Reached only after an exception, so primary is always a Failure here and the result is
        // 0; this path logs nothing.
        return ((Number) (primary instanceof Failure ? 0 : primary)).intValue();
    }

    //  Vrai si ce passage a vu des titres, au moins la moitié du plus grand des deux
    //  nombres de référence.
    public boolean looksComplete(int vusCetteFois, int normal, int vusAuDernierPassage) {
        // Example: normal 100 and last pass 80 give a maximum of 100 and a threshold of 50, so 50
        // titles pass and 49 fail; integer division rounds down, so 101 also gives 50; zero titles
        // never pass.
        return vusCetteFois > 0 && vusCetteFois >= Math.max(normal, vusAuDernierPassage) / 2;
    }

    public void saveSeen(Context context, String fournisseur, String id, int n) {
        Object resultat;
        try {
            SharedPreferences p = Profils.INSTANCE.prefs(context.getApplicationContext(), PREFS);
            SharedPreferences.Editor editor = p.edit();
            editor.putInt(fournisseur + "|" + id, n);
            // apply writes to disk in the background, so a disk write failure does not reach this
            // catch.
            editor.apply();
            resultat = Unit.INSTANCE;
        } catch (Throwable t) {
            resultat = new Failure(t);
        }
        Throwable e = Result.exceptionOrNull(resultat);
        if (e != null) {
            Erreurs.INSTANCE.noter("catalog", "retenir le nombre de titres vus", e);
        }
    }

    //  Les catégories masquées parmi celles données, seulement si certaines le sont mais
    //  pas toutes ; sinon l'ensemble vide.
    public static Set<String> skipped(Context context, String fournisseur, CatalogKind kind, Collection<String> identifiants) {
        if (identifiants.isEmpty()) {
            return EmptySets.EMPTY;
        }
        NouvellesCategories.INSTANCE.appliquer(context, fournisseur, kind, identifiants);
        Object primary;
        try {
            // The store is opened by the kind's name, such as MOVIE, and read under the provider
            // and the categories key.
            primary = (new TvOrganizationStore(context, kind.name()).read(fournisseur, "categories")).getHidden();
        } catch (Throwable t) {
            primary = new Failure(t);
        }
        Throwable e = Result.exceptionOrNull(primary);
        if (e != null) {
            Erreurs.INSTANCE.noter("catalog", "lire les catégories masquées", e);
        }
        // After a logged failure the empty set is used, so nothing is skipped.
        Set<String> masquees = (Set<String>) (primary instanceof Failure ? EmptySets.EMPTY : primary);
        if (masquees.isEmpty()) {
            return EmptySets.EMPTY;
        }
        ArrayList<String> ecartees = new ArrayList<>();
        for (String it : identifiants) {
            if (masquees.contains(it)) {
                ecartees.add(it);
            }
        }
        // Duplicate ids in the input collapse into one here.
        Set<String> laisses = CollectionUtils.toSet(ecartees);
        if (laisses.isEmpty()) {
            return EmptySets.EMPTY;
        }
        // Counts of distinct ids are compared: with ids a, b and c and a and b hidden, the result
        // is {a, b}; with all three hidden, nothing is skipped.
        return laisses.size() < CollectionUtils.toSet(identifiants).size() ? laisses : EmptySets.EMPTY;
    }
}
