/*
 * In-memory table of provider aliases, backed by one private SharedPreferences file. init loads it
 * once under a double-checked lock, and recharger always reloads it. resoudre reads the table
 * without locking. changer rewrites the whole file synchronously and publishes the new table only
 * after a successful commit. The table is always replaced by a new map, never changed in place.
 */
package com.quavolix.app.connection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import unnamed.EmptyMapSentinel;
import unnamed.EqualsUtil;
import unnamed.Ranges;

/**
 * Alias locaux des fournisseurs : une ligne par identité, clé =
 * identité du fournisseur, valeur = alias affiché à sa place.
 * La table est gardée en mémoire, chargée par {@link #init}.
 */
public final class IdentitesFournisseurs {

    public static final IdentitesFournisseurs INSTANCE =
            new IdentitesFournisseurs();

    private static final String PREFS = "identites_fournisseurs";

    /** Vide tant que {@link #init} n'est pas passé : {@link #resoudre}
     * rend alors l'identité telle quelle. */
    private static volatile Map<String, String> table = EmptyMapSentinel.INSTANCE;
    private static volatile boolean charge;

    private IdentitesFournisseurs() {
    }

    /** Charge la table en mémoire, une seule fois. */
    public static void init(final Context context) {
        // The check before the lock skips locking once loaded; the check inside it stops two
        // threads from both loading.
        if (charge) return;
        synchronized (INSTANCE) {
            if (charge) return;
            table = INSTANCE.lire(context);
            charge = true;
        }
    }

    /** Relit la table depuis les préférences. */
    public static void recharger(final Context context) {
        synchronized (INSTANCE) {
            // Reloads unconditionally, even if the table was already loaded.
            table = INSTANCE.lire(context);
            charge = true;
        }
    }

    /** L'alias de l'identité, ou l'identité elle-même s'il n'y en a pas. */
    public static String resoudre(final String identite) {
        // Reads whichever map was last published, without locking.
        final String alias = table.get(identite);
        return alias == null ? identite : alias;
    }

    /** Les alias enregistrés ; seules les valeurs texte sont gardées. */
    private static Map<String, String> lire(final Context context) {
        final Map<String, ?> lues = context
                .getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getAll();
        final List<Pair> tableau = new ArrayList<>();
        for (Map.Entry<String, ?> tab : lues.entrySet()) {
            Pair paire = null;
            String cle = tab.getKey();
            Object obj = tab.getValue();
            // Entries whose value is not a String are dropped.
            if (obj instanceof String) {
                String store = (String) obj;
                paire = new Pair(cle, store);
            }
            if (paire != null) {
                tableau.add(paire);
            }
        }
        return Ranges.toMap(tableau);
    }

    /**
     * Donne l'alias {@code alias} à {@code identite} et réécrit toute la
     * table ({@code edit().clear()} puis les {@code putString}). La table
     * en mémoire n'est remplacée que si le {@code commit()} a réussi ;
     * sinon rien ne change et la méthode rend false.
     */
    public static boolean changer(final Context context, final String identite,
                                final String alias) {
        final SharedPreferences prefs = context
                .getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Built from the file, not the in-memory table, so the new table starts from what is
        // stored.
        final Map<String, String> apresGeste = apres(lire(context), identite, alias);
        // Clearing first means entries dropped by apres also disappear from the file.
        final SharedPreferences.Editor ed = prefs.edit().clear();
        for (Map.Entry<String, String> e : apresGeste.entrySet()) {
            ed.putString(e.getKey(), e.getValue());
        }
        // commit is synchronous; on failure the in-memory table stays as it was.
        if (!ed.commit()) {
            return false;
        }
        synchronized (INSTANCE) {
            table = apresGeste;
            charge = true;
        }
        return true;
    }

    /**
     * La table après le geste : toute entrée qui porte déjà cet alias est
     * retirée ; si l'alias est l'identité elle-même, aucune entrée n'est
     * ajoutée, sinon la paire (identité, alias) l'est.
     */
    public static Map<String, String> apres(Map<String, String> table, final String identite,
                                 final String alias) {
        // Example: table {A→X, B→Y} with identity C and alias X gives {B→Y} plus the pair C→X, so
        // one alias belongs to at most one identity.
        final Map<String, String> resultat = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : table.entrySet()) {
            String store = e.getValue();
            if (!EqualsUtil.areEqual(store, alias) && !identite.equals(e.getKey())) {
                resultat.put(e.getKey(), e.getValue());
            }
        }
        return identite.equals(alias) ? resultat : Ranges.plus(resultat, new Pair(identite, alias));
    }
}
