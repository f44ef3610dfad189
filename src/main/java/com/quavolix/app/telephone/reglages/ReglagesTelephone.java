/*
 * Reads and writes three phone settings, theme, mobile-data warning and mobile quality, as entries
 * of one SharedPreferences file, each getter decoding the stored value into its type.
 */
package com.quavolix.app.telephone.reglages;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.telephone.cadre.RegleTheme;

import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.SetOps;

// Les réglages du téléphone, sauvegardés dans les préférences partagées.
public final class ReglagesTelephone {

    public static final Companion Companion = new Companion(null);
    public static final String FICHIER = "quavolix_settings";
    public static final String CLE_THEME = "telephone_theme";
    public static final String CLE_PREVENIR_MOBILE = "telephone_prevenir_mobile";
    public static final String CLE_QUALITE_MOBILE = "telephone_qualite_mobile";

    /**
     * Lists every key this class writes, exposed through Companion.getCLES for code that needs to
     * know them.
     */
    public static final Set<String> CLES = SetOps.setOf(new String[]{CLE_THEME, CLE_PREVENIR_MOBILE, CLE_QUALITE_MOBILE});

    private final SharedPreferences prefs;

    public ReglagesTelephone(Context context) {
        // The application context is taken so the instance does not keep the given context alive.
        this.prefs = context.getApplicationContext().getSharedPreferences(FICHIER, Context.MODE_PRIVATE);
    }

    public final RegleTheme.Choix theme() {
        return RegleTheme.INSTANCE.choix(prefs.getString(CLE_THEME, null));
    }

    public final void setTheme(RegleTheme.Choix choix) {
        // Stored as the enum name; apply writes in the background without blocking the caller.
        prefs.edit().putString(CLE_THEME, choix.name()).apply();
    }

    public final boolean prevenirMobile() {
        // The warning is on by default when nothing has been saved.
        return prefs.getBoolean(CLE_PREVENIR_MOBILE, true);
    }

    public final void setPrevenirMobile(boolean valeur) {
        prefs.edit().putBoolean(CLE_PREVENIR_MOBILE, valeur).apply();
    }

    public final RegleDonneesMobiles.QualiteMobile qualiteMobile() {
        // A missing or unrecognised value becomes ECONOMIE through RegleDonneesMobiles.qualite, so
        // renaming a QualiteMobile constant resets saved choices to ECONOMIE.
        return RegleDonneesMobiles.INSTANCE.qualite(prefs.getString(CLE_QUALITE_MOBILE, null));
    }

    public final void setQualiteMobile(RegleDonneesMobiles.QualiteMobile qualite) {
        prefs.edit().putString(CLE_QUALITE_MOBILE, qualite.name()).apply();
    }


    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        private Companion() {
        }

        public final Set<String> getCLES() {
            return CLES;
        }
    }
}
