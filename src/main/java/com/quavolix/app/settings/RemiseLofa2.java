/*
 * Removes four general settings from quavolix_settings a single time: appliquer checks a flag kept
 * in its own file, lets clesARetirer pick the stored keys found in CLES, removes them and records
 * the flag. faite reads that same flag without changing anything, and exclue tells whether one key
 * is among those removed.
 */
package com.quavolix.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.ArrayUtils;

/**
 * Retire une seule fois des préférences générales les réglages listés dans {@link #getCLES()}.
 */
public final class RemiseLofa2 {

    public static final RemiseLofa2 INSTANCE = new RemiseLofa2();

    public static final String FICHIER = "lofa2_etat";

    public static final String DRAPEAU = "reglages_caches_remis";

    /** Les réglages retirés une fois pour toutes. */
    private static final List<String> CLES = ArrayUtils.listOf(new String[]{
            "lofa_decodage",
            "lofa_ts_detection",
            "lofa_ts_cle",
            "lofa_mode_standard"});

    private RemiseLofa2() { }

    public static final List<String> getCLES() {
        return CLES;
    }

    /**
     * Retire les réglages puis pose le drapeau. Renvoie vrai si le retrait vient d'être fait, faux s'il
     * l'avait déjà été.
     */
    public static final boolean appliquer(Context context) {
        Context application = context.getApplicationContext();
        SharedPreferences drapeaux = application.getSharedPreferences(FICHIER, Context.MODE_PRIVATE);
        // Once the flag is set this returns false and leaves the settings untouched.
        if (drapeaux.getBoolean(DRAPEAU, false)) return false;
        SharedPreferences prefs =
                application.getSharedPreferences("quavolix_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edition = prefs.edit();
        // Only keys actually stored are listed, so on an empty file nothing is removed and the
        // flag is still set.
        for (String cle : clesARetirer(prefs.getAll().keySet())) {
            edition.remove(cle);
        }
        // L'effacement est validé avant que le drapeau ne soit posé.
        edition.commit();
        // Committed after the removal, so an interruption between the two commits leaves the flag
        // unset and the next call repeats the removal.
        drapeaux.edit().putBoolean(DRAPEAU, true).commit();
        return true;
    }

    /** Les clés à retirer parmi celles posées. */
    public static final List<String> clesARetirer(Collection<String> clesPosees) {
        ArrayList<String> aRetirer = new ArrayList<>();
        for (String cle : clesPosees) {
            // Exact match only: stored keys lofa_decodage and volume give just lofa_decodage.
            if (CLES.contains(cle)) aRetirer.add(cle);
        }
        return aRetirer;
    }

    public static final boolean faite(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
                .getBoolean(DRAPEAU, false);
    }

    public static final boolean exclue(String cle) {
        return CLES.contains(cle);
    }
}
