/*
 * Stores TMDB episode lists and a status row per season in the episodes_tmdb and saisons_tmdb
 * tables. The db lambda is called again for each operation to get the database. enregistrer
 * replaces one season's episodes and marks the season FOUND with its highest episode number, and
 * episodes and etatSaison read this data back. The public noterSaison changes only the status and
 * the time, carrying over the stored max episode and language. The companion functions purge both
 * tables for one series or for many.
 */
package com.quavolix.app.series

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.metadata.LanguesTmdb

/**
 * Cache des épisodes TMDB et état de chaque saison, en accès SQLite
 * direct.
 */
class EpisodesTmdbStore(private val db: () -> SQLiteDatabase) {

    /**
     * The season's rows are deleted before the insert, so episodes missing from the new list do
     * not survive a refresh.
     */
    fun enregistrer(
        cleFournisseur: String,
        idSerie: String,
        saison: Int,
        episodes: List<ReglesEpisodesTmdb.EpisodeTmdb>,
        langCourante: String,
        epochMs: Long = System.currentTimeMillis(),
    ) = db().ecrireMesure("Épisodes TMDB : écriture") { baseEcriture ->
        baseEcriture.execSQL(
            "DELETE FROM episodes_tmdb WHERE provider_key=? AND series_id=? AND season_number=?",
            arrayOf<Any>(cleFournisseur, idSerie, saison),
        )
        // One compiled statement is rebound and reused for every episode, and the finally block
        // closes it even if an insert throws.
        val ins = baseEcriture.compileStatement(
            "INSERT OR REPLACE INTO episodes_tmdb(provider_key,series_id,season_number,episode_number,title,overview,image_url,air_date) VALUES(?,?,?,?,?,?,?,?)",
        )
        try {
            for (episode in episodes) {
                ins.clearBindings()
                ins.bindString(1, cleFournisseur)
                ins.bindString(2, idSerie)
                // The season bound here is the episode's own, not the saison argument, so an
                // episode of another season is stored under that other season.
                ins.bindLong(3, episode.saison.toLong())
                ins.bindLong(4, episode.numero.toLong())
                ins.bind(5, episode.titre)
                ins.bind(6, episode.resume)
                ins.bind(7, episode.imageUrl)
                ins.bind(8, episode.date)
                ins.executeInsert()
            }
        } finally {
            ins.close()
        }
        // Only episodes of the requested season count: episode numbers 1, 2 and 5 give 5, and an
        // empty list gives 0 while the season is still marked FOUND.
        val maxEpisode = episodes
            .filter { it.saison == saison }
            .maxOfOrNull { it.numero }
            ?: 0
        noterSaison(
            baseEcriture,
            cleFournisseur,
            idSerie,
            saison,
            "FOUND",
            maxEpisode,
            epochMs,
            langCourante,
        )
    }

    fun episodes(
        cleFournisseur: String,
        idSerie: String,
        saison: Int? = null,
    ): List<ReglesEpisodesTmdb.EpisodeTmdb> {
        // A null saison drops the season filter, so every stored season is returned, sorted by
        // season and then by episode.
        val condSaison = if (saison == null) "" else " AND season_number=?"
        val sql =
            "SELECT season_number,episode_number,title,overview,image_url,air_date " +
                "FROM episodes_tmdb WHERE provider_key=? AND series_id=?" + condSaison +
                " ORDER BY season_number,episode_number"
        val args: Array<String> =
            if (saison == null) arrayOf(cleFournisseur, idSerie)
            else arrayOf(cleFournisseur, idSerie, saison.toString())
        val sortie = mutableListOf<ReglesEpisodesTmdb.EpisodeTmdb>()
        db().rawQuery(sql, args).use { curseur ->
            while (curseur.moveToNext()) {
                sortie += ReglesEpisodesTmdb.EpisodeTmdb(
                    saison = curseur.getInt(0),
                    numero = curseur.getInt(1),
                    titre = LanguesTmdb.INSTANCE.titreUtile(curseur.getStringOrNull(2)),
                    resume = curseur.getStringOrNull(3),
                    imageUrl = curseur.getStringOrNull(4),
                    date = curseur.getStringOrNull(5),
                )
            }
        }
        return sortie
    }

    fun etatSaison(
        cleFournisseur: String,
        idSerie: String,
        saison: Int,
    ): ReglesEpisodesTmdb.EtatSaison? {
        // Only the first matching row is read. With no row the result is null, which the public
        // noterSaison turns into a max episode of 0 and no language.
        db().rawQuery(
            "SELECT status,max_episode,asked_at,lang FROM saisons_tmdb WHERE provider_key=? AND series_id=? AND season_number=?",
            arrayOf(cleFournisseur, idSerie, saison.toString()),
        ).use { curseur ->
            if (curseur.moveToFirst()) {
                return ReglesEpisodesTmdb.EtatSaison(
                    statut = curseur.getString(0),
                    maxEpisode = curseur.getInt(1),
                    demandeMs = curseur.getLong(2),
                    lang = curseur.getStringOrNull(3),
                )
            }
        }
        return null
    }

    /**
     * Keeps the stored max episode and language and replaces only the status and the time. With no
     * stored state, these become 0 and null.
     */
    fun noterSaison(
        cleFournisseur: String,
        idSerie: String,
        saison: Int,
        status: String,
        epochMs: Long = System.currentTimeMillis(),
    ) {
        val etatCourant = etatSaison(cleFournisseur, idSerie, saison)
        noterSaison(
            db = db(),
            cleFournisseur = cleFournisseur,
            idSerie = idSerie,
            saison = saison,
            status = status,
            maxEpisode = etatCourant?.maxEpisode ?: 0,
            epochMs = epochMs,
            lang = etatCourant?.lang,
        )
    }

    private fun noterSaison(
        db: SQLiteDatabase,
        cleFournisseur: String,
        idSerie: String,
        saison: Int,
        status: String,
        maxEpisode: Int,
        epochMs: Long,
        lang: String?,
    ) {
        db.execSQL(
            "INSERT OR REPLACE INTO saisons_tmdb(provider_key,series_id,season_number,status,max_episode,asked_at,lang) VALUES(?,?,?,?,?,?,?)",
            arrayOf<Any?>(cleFournisseur, idSerie, saison, status, maxEpisode, epochMs, lang),
        )
    }

    /**
     * Null is bound explicitly because bindString does not accept a null value.
     */
    private fun SQLiteStatement.bind(index: Int, value: String?) {
        if (value == null) bindNull(index) else bindString(index, value)
    }

    private fun Cursor.getStringOrNull(index: Int): String? =
        if (isNull(index)) null else getString(index)

    companion object {
        /** Purge épisodes + états de saison d'une série. */
        fun effacerSerie(db: SQLiteDatabase, cleFournisseur: String, idSerie: String) {
            db.execSQL(
                "DELETE FROM episodes_tmdb WHERE provider_key=? AND series_id=?",
                arrayOf<Any>(cleFournisseur, idSerie),
            )
            db.execSQL(
                "DELETE FROM saisons_tmdb WHERE provider_key=? AND series_id=?",
                arrayOf<Any>(cleFournisseur, idSerie),
            )
        }

        /**
         * Même purge pour un lot de séries : [marqueurs] est inséré tel quel
         * dans la clause IN, [args] fournit les valeurs liées.
         */
        fun effacerSeries(
            db: SQLiteDatabase,
            marqueurs: String,
            args: Array<Any>,
        ) {
            // args must start with the provider key, followed by one value per placeholder in
            // marqueurs: marqueurs "?,?" needs arrayOf(key, idA, idB).
            db.execSQL(
                "DELETE FROM episodes_tmdb WHERE provider_key=? AND series_id IN (" + marqueurs + ")",
                args,
            )
            db.execSQL(
                "DELETE FROM saisons_tmdb WHERE provider_key=? AND series_id IN (" + marqueurs + ")",
                args,
            )
        }
    }
}
