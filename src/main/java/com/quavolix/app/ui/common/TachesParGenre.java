/*
 * Orders RegleBarreEtat.Tache items by the ordinal of their genre, so sorting follows the
 * declaration order of the genre enum. Items of any other type make the casts throw
 * ClassCastException.
 */
package com.quavolix.app.ui.common;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Trie les tâches selon l'ordre de leur genre. */
public final class TachesParGenre<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        int valeurA = ((RegleBarreEtat.Tache) a).getGenre().ordinal();
        int valeurB = ((RegleBarreEtat.Tache) b).getGenre().ordinal();
        return ComparisonsKt.compareValues(valeurA, valeurB);
    }
}
