/*
 * Caches, for each TMDB kind and id, the videos and similar titles of a `TmdbClient.Details`,
 * stored as compact JSON arrays in one SQLite row. `ecrire` turns the details into two JSON
 * strings and replaces any row with the same (kind, tmdb_id), and `lire` reads that row back and
 * rebuilds an `Extras` from it. Both run the `CREATE TABLE IF NOT EXISTS` first, so either may be
 * called first. Both pass every `Throwable` to `Erreurs`, so a failed write is silent and a failed
 * read returns the same null as a missing row.
 */
package com.quavolix.app.similaires;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.data.AppDatabase;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.metadata.TmdbClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.StringUtils;

/**
 * Garde en base, pour chaque fiche TMDB, les vidéos et les titres similaires reçus.
 * La table est créée ici, à la première écriture ou lecture, avec la paire
 * (`kind`, `tmdb_id`) pour clé.
 */
public final class ExtrasStore {

    /**
     * Used by the create statement, the insert and the select alike. A new name would start from
     * an empty table, because the old one is never dropped.
     */
    private static final String TABLE = "tmdb_extras_fiche";

    /**
     * The only instance, since the constructor is private. It holds no state; each call fetches
     * the database from `AppDatabase`.
     */
    public static final ExtrasStore INSTANCE = new ExtrasStore();

    /** Les titres proches et la bande-annonce d'une fiche. */
    public static final class Extras {
        /**
         * Both lists are kept as passed in, with no copy. `lire` always passes fresh non-null
         * `ArrayList`s.
         */
        private final List<TmdbClient.VideoTmdb> videos;
        private final List<TmdbClient.TitreTmdb> similaires;

        public Extras(
            List<TmdbClient.VideoTmdb> videos,
            List<TmdbClient.TitreTmdb> similaires
        ) {
            this.videos = videos;
            this.similaires = similaires;
        }

        public final List<TmdbClient.TitreTmdb> getSimilaires() {
            return similaires;
        }

        public final List<TmdbClient.VideoTmdb> getVideos() {
            return videos;
        }
    }

    private ExtrasStore() {
    }

    /**
     * Runs on every read and write. `IF NOT EXISTS` makes it do nothing after the first time, and
     * `WITHOUT ROWID` stores rows keyed directly on (kind, tmdb_id).
     */
    private void table(SQLiteDatabase db) {
        // `recu_le` est écrit mais jamais relu ici.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS " + TABLE +
                " (kind TEXT NOT NULL, tmdb_id INTEGER NOT NULL," +
                " videos TEXT, similaires TEXT, recu_le INTEGER NOT NULL," +
                " PRIMARY KEY(kind, tmdb_id)) WITHOUT ROWID"
        );
    }

    /**
     * Garde les vidéos et les titres similaires d'une fiche, en remplaçant la ligne déjà gardée.
     */
    public void ecrire(
        Context contexte,
        TmdbClient.Kind kind,
        long tmdbId,
        TmdbClient.Details details
    ) {
        try {
            SQLiteDatabase db = AppDatabase.Companion.getInstance(
                contexte.getApplicationContext()
            ).getWritableDatabase();
            table(db);

            JSONArray videos = new JSONArray();
            for (TmdbClient.VideoTmdb video : details.getVideos()) {
                // The one-letter keys keep the stored text short, and `lire` must use the same
                // letters. `putOpt` skips null values, so an absent language or date leaves no key
                // at all, and `lire` reads that back as null.
                videos.put(new JSONObject()
                    .put("c", video.getCle())
                    .put("s", video.getSite())
                    .put("t", video.getType())
                    .put("o", video.getOfficielle())
                    .putOpt("l", video.getLangue())
                    .putOpt("d", video.getDate()));
            }
            JSONArray similaires = new JSONArray();
            // Only the id is always written. Title, original title and year are left out when
            // null, and `lire` restores them as null through `has()`.
            for (TmdbClient.TitreTmdb titre : details.getSimilaires()) {
                similaires.put(new JSONObject()
                    .put("i", titre.getId())
                    .putOpt("t", titre.getTitre())
                    .putOpt("o", titre.getTitreOriginal())
                    .putOpt("a", titre.getAnnee()));
            }

            ContentValues ligne = new ContentValues();
            ligne.put("kind", kind.name());
            ligne.put("tmdb_id", tmdbId);
            ligne.put("videos", videos.toString());
            ligne.put("similaires", similaires.toString());
            ligne.put("recu_le", System.currentTimeMillis());
            // `CONFLICT_REPLACE` deletes the row with the same (kind, tmdb_id) and inserts this
            // one, so each fiche keeps only its latest lists.
            db.insertWithOnConflict(
                TABLE, null, ligne, SQLiteDatabase.CONFLICT_REPLACE
            );
        } catch (Throwable erreur) {
            // Any failure is only logged, whether from JSON building or from the database, and the
            // caller cannot tell that nothing was stored.
            Erreurs.INSTANCE.noter(
                "similaires", "garder la bande-annonce et les titres similaires", erreur
            );
        }
    }

    /** Les vidéos et les titres similaires gardés pour une fiche, ou `null`. */
    public Extras lire(Context contexte, TmdbClient.Kind kind, long tmdbId) {
        try {
            // A writable database is opened even for reading, because `table()` may still have to
            // create the table before the select.
            SQLiteDatabase db = AppDatabase.Companion.getInstance(
                contexte.getApplicationContext()
            ).getWritableDatabase();
            table(db);

            try (Cursor curseur = db.rawQuery(
                "SELECT videos, similaires FROM " + TABLE +
                    " WHERE kind=? AND tmdb_id=?",
                new String[] {kind.name(), String.valueOf(tmdbId)})
            ) {
                // With no row for this kind and id, the method returns null, the same answer as on
                // error.
                if (!curseur.moveToFirst()) return null;

                String texteVideos = curseur.getString(0);
                // A NULL column is read as an empty list instead of failing. So a found row always
                // gives two non-null lists.
                JSONArray videos = new JSONArray(
                    texteVideos == null ? "[]" : texteVideos
                );
                String texteSimilaires = curseur.getString(1);
                JSONArray similaires = new JSONArray(
                    texteSimilaires == null ? "[]" : texteSimilaires
                );

                // Les entrées qui ne sont pas des objets sont ignorées.
                List<JSONObject> objetsVideos = new ArrayList<>();
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject objet = videos.optJSONObject(i);
                    if (objet != null) objetsVideos.add(objet);
                }
                List<TmdbClient.VideoTmdb> listeVideos = new ArrayList<>();
                for (JSONObject video : objetsVideos) {
                    // Une langue ou une date vide se relit comme absente.
                    String langue = video.has("l") ? video.optString("l") : null;
                    if (langue != null && StringUtils.isBlank(langue)) langue = null;
                    String date = video.has("d") ? video.optString("d") : null;
                    if (date != null && StringUtils.isBlank(date)) date = null;
                    // Missing `c`, `s` or `t` keys become empty strings and a missing `o` becomes
                    // false, through the `opt*` defaults.
                    listeVideos.add(new TmdbClient.VideoTmdb(
                        video.optString("c"),
                        video.optString("s"),
                        video.optString("t"),
                        video.optBoolean("o"),
                        langue,
                        date
                    ));
                }

                List<JSONObject> objetsSimilaires = new ArrayList<>();
                for (int i = 0; i < similaires.length(); i++) {
                    JSONObject objet = similaires.optJSONObject(i);
                    if (objet != null) objetsSimilaires.add(objet);
                }
                List<TmdbClient.TitreTmdb> listeSimilaires = new ArrayList<>();
                for (JSONObject titre : objetsSimilaires) {
                    // A missing id reads as 0. The year is boxed so that an absent `a` stays null
                    // instead of becoming 0. For example, {"i":42,"a":1999} gives id 42, null
                    // titles and year 1999.
                    listeSimilaires.add(new TmdbClient.TitreTmdb(
                        titre.optLong("i"),
                        titre.has("t") ? titre.optString("t") : null,
                        titre.has("o") ? titre.optString("o") : null,
                        titre.has("a") ? Integer.valueOf(titre.optInt("a")) : null
                    ));
                }
                return new Extras(listeVideos, listeSimilaires);
            }
        } catch (Throwable erreur) {
            Erreurs.INSTANCE.noter(
                "similaires", "lire la bande-annonce et les titres similaires gardés", erreur
            );
            // Corrupt JSON and database errors both end here, with the same null as a fiche never
            // stored.
            return null;
        }
    }

}
