/*
 * Declares the SQL access contract for search, with DefaultImpls giving static versions of chaque
 * and nombre that rely only on lire.
 */
package com.quavolix.app.recherche;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.ContinuingCallback;
import unnamed.LongHolder;
import unnamed.MeasureFunction;

// Acces SQL a la base de recherche : lectures ligne a ligne, ecritures et
// transactions.
public interface BaseRecherche {

    /**
     * Each helper forwards to the given instance's lire with a wrapping callback, the same
     * wrappers BaseAndroid uses.
     */
    public static final class DefaultImpls {
        @Deprecated
        public static void chaque(BaseRecherche baseRecherche, String sql, List<String> args, Function1 ligne) {
            baseRecherche.lire(sql, args, new ContinuingCallback(ligne, (byte) 0));
        }

        @Deprecated
        public static long nombre(BaseRecherche baseRecherche, String sql, List<String> args) {
            LongHolder compteur = new LongHolder();
            baseRecherche.lire(sql, args, new MeasureFunction(compteur, (byte) 10));
            return compteur.value;
        }
    }

    // Une ligne de resultat de lecture. Une valeur nulle en base rend null
    // pour `texte` et 0 pour `nombre`.
    public interface Ligne {
        long nombre(int i);

        String texte(int i);
    }

    void chaque(String str, List<String> list, Function1<? super Ligne, kotlin.Unit> actionCallback);

    void ecrire(String str, List<? extends Object> list);

    /**
     * In BaseAndroid the row callback returns a Boolean, and false ends the read early.
     */
    void lire(String str, List<String> list, Function1<? super Ligne, Boolean> actionCallback);

    long nombre(String str, List<String> list);

    /**
     * In BaseAndroid the action runs inline when a transaction is already open.
     */
    void transaction(Function0 clickAction);
}
