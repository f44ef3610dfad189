/*
 * Stores one true flag per identifier in a private SharedPreferences file. retenir sets the flag,
 * oublier removes it, and logiciel reads it with a default of false. A null or empty identifier is
 * ignored everywhere. Any exception is logged through Erreurs, a read then returns false and a
 * write does nothing.
 */
package com.quavolix.app.vod.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.messages.Erreurs;

import unnamed.Failure;
import unnamed.Result;
import unnamed.StringUtils;
import kotlin.Unit;

/** Mémorise, par identifiant, le choix du décodage logiciel des images. */
public final class DecodeurImageRetenu {

    public final void oublier(Context context, String identifiant) {
        ecrire(context, identifiant, false);
    }

    public final void retenir(Context context, String identifiant) {
        ecrire(context, identifiant, true);
    }

    private static final String PREFS = "quavolix_decodeur_image_retenu";

    public static final DecodeurImageRetenu INSTANCE = new DecodeurImageRetenu();

    private DecodeurImageRetenu() { }

    public final boolean logiciel(Context context, String identifiant) {
        if (identifiant != null && !StringUtils.isEmpty(identifiant)) {
            Object retenu;

            try { retenu = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(identifiant, false); } catch (Throwable t) { retenu = new Failure(t); }

            Throwable erreur = Result.exceptionOrNull(retenu);

            if (erreur != null) Erreurs.INSTANCE.noter("vod", "lire le décodeur retenu", erreur);

            // A failed read counts as false, so hardware decoding is the default whenever the
            // store cannot be read.
            return ((Boolean) (!(retenu instanceof Failure) ? retenu : false)).booleanValue();
        }

        return false;
    }

    private final void ecrire(Context context, String identifiant, boolean logiciel) {
        if (identifiant != null && !StringUtils.isEmpty(identifiant)) {
            Object resultat;

            // Forgetting removes the key rather than storing false, so the file only holds true
            // entries. apply writes in the background and reports no error.
            try { SharedPreferences.Editor editeur = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit(); (logiciel ? editeur.putBoolean(identifiant, true) : editeur.remove(identifiant)).apply(); resultat = Unit.INSTANCE; } catch (Throwable t) { resultat = new Failure(t); }

            Throwable erreur = Result.exceptionOrNull(resultat);

            if (erreur != null) Erreurs.INSTANCE.noter("vod", "écrire le décodeur retenu", erreur);
        }
    }
}
