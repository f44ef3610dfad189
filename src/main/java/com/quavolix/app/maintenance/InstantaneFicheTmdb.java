/*
 * Reads one local TMDb record and its cast into a single ordered map of strings. A first query
 * fetches the requested columns plus image_url and year for the row matching the provider key and
 * external id. A second query joins media_actors to actors to list the cast in actor_order. Each
 * cursor is closed before the next step, and the whole cast is folded into one string under the
 * key acteurs.
 */
package com.quavolix.app.maintenance;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.Preconditions;
import unnamed.ThemeColors;

/**
 * Lit la fiche TMDb d'un film ou d'une série dans la base locale.
 *
 * <p>On lit deux choses : les champs demandés de la fiche (plus
 * {@code image_url} et {@code year}) et les acteurs rangés par
 * {@code actor_order}, chacun avec sa photo.
 */
public final class InstantaneFicheTmdb {

    /** Instance unique. */
    public static final InstantaneFicheTmdb INSTANCE = new InstantaneFicheTmdb();

    private InstantaneFicheTmdb() { }

    /**
     * @return les champs demandés, {@code image_url} et {@code year} (NULL si
     *     la colonne est vide), plus la clé {@code acteurs}, chaîne
     *     « nom|photo » séparée par des points-virgules.
     */
    public static Map<String, String> lire(
            final SQLiteDatabase base,
            final String table,
            final String typeMedia,
            final String cle,
            final String identifiant,
            final List<String> optionnelles
    ) {
        // This one list drives both the SELECT and the read loop, so cursor column i always
        // matches vivantes.get(i).
        final List<String> vivantes = CollectionUtils.plus(optionnelles, ArrayUtils.listOf(new String[] {"image_url", "year"}));
        final Map<String, String> champs = new LinkedHashMap<String, String>();
        final String requeteChamps = ThemeColors.concat("SELECT ", CollectionUtils.joinToString(vivantes, ",", null, null, null, 62), " FROM ", table, " WHERE provider_key=? AND external_id=?");
        final Cursor curseur = base.rawQuery(requeteChamps, new String[] {cle, identifiant});
        try {
            // When no row matches, no field keys are added at all, not even image_url or year, and
            // the map ends up holding only acteurs.
            if (curseur.moveToFirst()) {
                for (int colonne = 0; colonne < vivantes.size(); colonne++) {
                    final String nomColonne = vivantes.get(colonne);
                    String row;
                    if (curseur.isNull(colonne)) {
                        row = null;
                    } else {
                        row = curseur.getString(colonne);
                    }
                    champs.put(nomColonne, row);
                }
            }
        } catch (Throwable error) {
            // On failure the cursor is closed through closeFinally together with the original
            // error, which is then rethrown; on success the cursor is closed just after the block.
            Preconditions.closeFinally(curseur, error);
            throw error;
        }
        curseur.close();
        final List<String> acteurs = new ArrayList<String>();
        final String requeteActeurs = "SELECT a.name, a.image_url FROM media_actors m JOIN actors a ON a.id=m.actor_id WHERE m.provider_key=? AND m.media_kind=? AND m.media_id=? ORDER BY m.actor_order";
        final Cursor curseurActeurs = base.rawQuery(requeteActeurs, new String[] {cle, typeMedia, identifiant});
        try {
            while (curseurActeurs.moveToNext()) {
                String nomActeur;
                // Missing names or photos become empty strings, so every entry keeps the
                // name|photo shape.
                if (curseurActeurs.isNull(0)) {
                    nomActeur = "";
                } else {
                    nomActeur = curseurActeurs.getString(0);
                }
                String photoActeur;
                if (curseurActeurs.isNull(1)) {
                    photoActeur = "";
                } else {
                    photoActeur = curseurActeurs.getString(1);
                }
                acteurs.add(nomActeur + "|" + photoActeur);
            }
        } catch (Throwable error) {
            Preconditions.closeFinally(curseurActeurs, error);
            throw error;
        }
        curseurActeurs.close();
        // Example: two actors give "Ann|a.jpg;Bob|" when Bob has no photo.
        champs.put("acteurs", CollectionUtils.joinToString(acteurs, ";", null, null, null, 62));
        return champs;
    }
}
