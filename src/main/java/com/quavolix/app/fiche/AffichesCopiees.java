/*
 * Carries posters corrected in the database into the JSON history of every profile, then drops
 * each profile's cached home list for the provider. apresCorrection first reads the posters for
 * the target ids from the database. remplacer then rewrites one profile's film or series history
 * array. A backup is scheduled only if at least one profile was rewritten, and failures are logged
 * through Erreurs instead of thrown.
 */
package com.quavolix.app.fiche;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.backup.BackupCoordinator;
import com.quavolix.app.data.AppDatabase;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.profils.Profils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.Preconditions;
import unnamed.Ranges;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Après correction d'une affiche, la recopie dans l'historique de tous les profils
 * et oublie les derniers éléments mémorisés pour l'accueil.
 */
public final class AffichesCopiees {

    public static final AffichesCopiees INSTANCE = new AffichesCopiees();

    private AffichesCopiees() {
    }

    public void apresCorrection(Context context, String providerKey, CibleCrayon cible) {
        Context appli = context.getApplicationContext();
        Map<String, String> affiches;
        try {
            affiches = affichesDeLaBase(appli, providerKey, cible);
        } catch (Throwable e) {
            Erreurs.INSTANCE.noter("fiche", "lire les affiches corrigées", e);
            return;
        }
        String bucket = cible.getFilm() ? "films" : "series";
        boolean remplaceDansHistorique = false;
        for (SharedPreferences prefs : Profils.INSTANCE.prefsDeTous(appli, "quavolix_history")) {
            String json = prefs.getString(bucket, null);
            if (json == null) continue;
            String remplace;
            try {
                remplace = remplacer(json, providerKey, affiches);
            } catch (Throwable e) {
                Erreurs.INSTANCE.noter("fiche", "mettre l'affiche corrigée dans l'historique", e);
                continue;
            }
            // A null result means no entry changed, so this profile's preferences are not
            // rewritten.
            if (remplace == null) continue;
            prefs.edit().putString(bucket, remplace).apply();
            remplaceDansHistorique = true;
        }
        if (remplaceDansHistorique) {
            BackupCoordinator.INSTANCE.schedule(appli);
        }
        // The cached home list is cleared for every profile whether or not any history changed.
        for (SharedPreferences prefs : Profils.INSTANCE.prefsDeTous(appli, "quavolix_marvin_accueil")) {
            prefs.edit().remove(providerKey + "|derniers").apply();
        }
    }

    private String remplacer(
            String json,
            String providerKey,
            Map<String, String> affiches
    ) throws JSONException {
        JSONArray tableau = new JSONArray(json);
        boolean modifie = false;
        for (int index = 0; index < tableau.length(); index++) {
            JSONObject item = tableau.optJSONObject(index);
            if (item == null) continue;
            String id = StringUtils.trim(item.optString("id")).toString();
            if (!affiches.containsKey(id)) continue;
            String owner = item.optString("providerKey");
            // An entry with a blank owner is treated as belonging to this provider. An entry owned
            // by another provider is left alone even when its id matches.
            if (!StringUtils.isBlank(owner) && !owner.equals(providerKey)) continue;
            String nouvelleAffiche = affiches.get(id);
            String ancienneAffiche = item.isNull("imageUrl") ? null : item.optString("imageUrl");
            // Blank and absent posters both become null, so going from "" to null counts as no
            // change.
            if (ancienneAffiche != null && StringUtils.isBlank(ancienneAffiche)) ancienneAffiche = null;
            if (EqualsUtil.areEqual(ancienneAffiche, nouvelleAffiche)) continue;
            // A null poster is written as JSON null rather than removing the key, which is how a
            // poster missing in the database clears the one in the history.
            item.put("imageUrl", nouvelleAffiche != null ? nouvelleAffiche : JSONObject.NULL);
            modifie = true;
        }
        return modifie ? tableau.toString() : null;
    }

    /**
     * Lit en base l'affiche de chaque id de la cible ; null quand elle est absente ou vide.
     */
    private Map<String, String> affichesDeLaBase(
            Context context,
            String providerKey,
            CibleCrayon cible
    ) {
        String table = cible.getFilm() ? "movies" : "series";
        SQLiteDatabase database = AppDatabase.Companion.getInstance(context).getReadableDatabase();
        Iterable<String> ids = cible.getIds();
        // Every target id gets an entry even without a matching row, so the map's keys are exactly
        // the target ids. The initial capacity is at least 16.
        Map<String, String> affiches = new LinkedHashMap<>(
                Math.max(Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(ids, 10)), 16)
        );
        for (String id : ids) {
            Cursor curseur = database.rawQuery(
                    ThemeColors.concat("SELECT image_url FROM ", table, " WHERE provider_key=? AND external_id=?"),
                    new String[]{providerKey, id}
            );
            String affiche = null;
            try {
                // A missing row, an SQL NULL or text that trims to empty all give a null poster.
                if (curseur.moveToFirst() && !curseur.isNull(0)) {
                    String candidat = curseur.getString(0);
                    if (candidat != null) {
                        candidat = StringUtils.trim(candidat).toString();
                        if (candidat.length() > 0) affiche = candidat;
                    }
                }
            } catch (Throwable e) {
                Preconditions.closeFinally(curseur, e);
                throw e;
            }
            Preconditions.closeFinally(curseur, null);
            affiches.put(id, affiche);
        }
        return affiches;
    }
}
