/*
 * Remembers across launches which retry entries have already been noted at opening, as a string
 * set in private shared preferences. Each entry is the label, language and list value joined into
 * one key. deja looks the key up, and noter adds it, writing only when the set actually grows.
 */
package com.quavolix.app.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import unnamed.EmptySet;

/**
 * Mémoire des réessais déjà notés à l'ouverture, gardée dans les préférences partagées [PREFS]
 * sous la clé [CLE].
 */
public final class ReessaiOuvertureMemoire {

    private static final String PREFS = "quavolix_tmdb_completer";

    public static final String CLE = "reessai_ouverture_0333";

    public static final ReessaiOuvertureMemoire INSTANCE = new ReessaiOuvertureMemoire();

    private ReessaiOuvertureMemoire() {
    }

    /**
     * Clé d'une entrée : les trois valeurs séparées par "|".
     */
    private String cle(final String etiquetteBrute, final String langue,
                       final String listeSyrie) {
        // e.g. "Dune", "fr-FR" and "films" give "Dune|fr-FR|films"; the same three values always
        // give the same key.
        return etiquetteBrute + "|" + langue + "|" + listeSyrie;
    }

    /**
     * Vrai si cette entrée a déjà été notée.
     */
    public final boolean deja(final Context context, final String etiquetteBrute,
                              final String langue, final String listeSyrie) {
        boolean trouve;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, 0);
        Set<String> defaut = EmptySet.INSTANCE;
        Set<String> retenues = prefs.getStringSet(CLE, defaut);
        // A missing set reads as empty, so an entry stays unknown until noter has stored it.
        if (retenues == null) {
            retenues = defaut;
        }
        trouve = retenues.contains(cle(etiquetteBrute, langue, listeSyrie));
        return trouve;
    }

    /**
     * Note cette entrée, si elle ne l'est pas déjà.
     */
    public final void noter(final Context context, final String etiquetteBrute,
                            final String langue, final String listeSyrie) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, 0);
        Set<String> defaut2 = EmptySet.INSTANCE;
        Set<String> retenues2 = prefs.getStringSet(CLE, defaut2);
        // The stored set is copied before adding, because the instance returned by getStringSet
        // must not be modified and a new set is needed for the write to be saved.
        Set<String> set = new HashSet<>(retenues2 != null ? retenues2 : defaut2);
        if (set.add(cle(etiquetteBrute, langue, listeSyrie))) {
            // apply writes in the background; nothing is written when the key was already present.
            prefs.edit().putStringSet(CLE, set).apply();
        }
    }
}
