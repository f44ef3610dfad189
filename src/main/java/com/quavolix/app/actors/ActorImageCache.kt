/*
 * Keeps one row per normalized actor name that records what the last photo lookup concluded, and
 * turns that row back into a PhotoPersonne.Etat. put writes a state and etat reads one back; both
 * call ensure first so the table exists. Both key on normalize, so case and spacing variants of a
 * name share a row. Two purge routines reconcile this cache with the actors and media_actors
 * tables: they keep only TMDb image URLs and refill the cache from portraits already stored there.
 */
package com.quavolix.app.actors

import android.database.sqlite.SQLiteDatabase
import java.util.Locale

/**
 * Cache SQLite de l'image d'un acteur, indexé par nom normalisé. On y mémorise une photo, l'absence de
 * photo ([PhotoPersonne.Etat.Aucune]) ou des homonymes ([PhotoPersonne.Etat.Homonymes]). La table est
 * créée à la demande (`CREATE ... IF NOT EXISTS` idempotent), `WITHOUT ROWID` (lecture par clé primaire).
 */
object ActorImageCache {

    // Marqueur image_url pour des homonymes (NULL = aucune photo trouvée). Ce n'est pas une URL.
    private const val HOMONYMES = ""

    /**
     * This flag is process-wide: once it is set, later calls skip the CREATE statement, whichever
     * database handle they pass.
     */
    @Volatile private var ensured = false

    private fun creerTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS actor_image_cache (" +
                "actor_key TEXT NOT NULL PRIMARY KEY, " +
                "image_url TEXT, checked_at INTEGER NOT NULL, " +
                "auteur TEXT, licence TEXT) WITHOUT ROWID"
        )
    }

    private fun ensure(db: SQLiteDatabase) {
        // This is the fast path without locking; the volatile read makes a flag set by another
        // thread visible here, and the second check inside the lock stops two threads from both
        // running the CREATE.
        if (ensured) return
        synchronized(this) {
            if (!ensured) {
                creerTable(db)
                ensured = true
            }
        }
    }

    // L'état d'un acteur ; [PhotoPersonne.Etat.Inconnu] s'il n'est pas encore en cache.
    fun etat(db: SQLiteDatabase, name: String): PhotoPersonne.Etat {
        ensure(db)
        db.rawQuery(
            "SELECT image_url, checked_at, auteur, licence " +
                "FROM actor_image_cache WHERE actor_key=?",
            arrayOf(normalize(name))
        ).use { c ->
            if (!c.moveToFirst()) return PhotoPersonne.Etat.Inconnu
            // A NULL column means a lookup found nothing, the marker means homonyms, and anything
            // else is a photo URL; only the photo branch reads author and licence, and it does not
            // keep checked_at.
            return when (val u = if (c.isNull(0)) null else c.getString(0)) {
                HOMONYMES -> PhotoPersonne.Etat.Homonymes(c.getLong(1))
                null -> PhotoPersonne.Etat.Aucune(c.getLong(1))
                else -> PhotoPersonne.Etat.Photo(
                    u,
                    if (c.isNull(2)) null else c.getString(2),
                    if (c.isNull(3)) null else c.getString(3)
                )
            }
        }
    }

    /** L'action à mener pour la photo d'un acteur, d'après son état en cache. */
    fun action(
        db: SQLiteDatabase,
        name: String,
        now: Long?
    ): PhotoPersonne.Action =
        PhotoPersonne.action(etat(db, name), now)

    /**
     * Lower-cases with the root locale, collapses every whitespace run to one space and trims, so
     * "  Jean   RENO " becomes "jean reno".
     */
    fun normalize(name: String): String =
        name.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()

    fun put(
        db: SQLiteDatabase,
        name: String,
        etat: PhotoPersonne.Etat,
        now: Long = System.currentTimeMillis()
    ) {
        ensure(db)
        // Aucune and Inconnu both fall to the last branch and are stored with a NULL URL, so both
        // read back as Aucune.
        val (url, auteur, licence) = when (etat) {
            is PhotoPersonne.Etat.Photo -> Triple(etat.url, etat.auteur, etat.licence)
            is PhotoPersonne.Etat.Homonymes -> Triple(HOMONYMES, null, null)
            else -> Triple(null, null, null)
        }
        // Des homonymes gardent leur propre date ; les autres états sont datés de `now`.
        val checkedAt = (etat as? PhotoPersonne.Etat.Homonymes)?.depuisMs ?: now
        // Replaces any earlier row for the same normalized key, so the latest state written always
        // wins.
        db.execSQL(
            "INSERT OR REPLACE INTO actor_image_cache(actor_key, image_url, checked_at, auteur, licence)" +
                " VALUES(?,?,?,?,?)",
            arrayOf(normalize(name), url, checkedAt, auteur, licence)
        )
    }

    /**
     * Purge les photos dont l'URL ne vient pas de TMDb, dans tous les stockages (marqueurs
     * `actor_image_cache`, liaisons `media_actors`, lignes `actors`).
     */
    fun oublierPhotosNonVerifiees(db: SQLiteDatabase) {
        db.execSQL(
            "DELETE FROM actor_image_cache WHERE image_url IS NOT NULL AND image_url<>'' AND image_url NOT LIKE ?",
            arrayOf("https://image.tmdb.org/%")
        )
        // Links are removed before the actors rows because the subquery finds the non-TMDb actors
        // through those very rows; in the reverse order it would match nothing.
        db.execSQL(
            "DELETE FROM media_actors WHERE actor_id IN (SELECT id FROM actors WHERE image_url NOT LIKE ?)",
            arrayOf("https://image.tmdb.org/%")
        )
        db.execSQL(
            "DELETE FROM actors WHERE image_url NOT LIKE ?",
            arrayOf("https://image.tmdb.org/%")
        )
    }

    /**
     * Purge les marqueurs « rien trouvé » (image_url NULL), puis reprend dans le cache les portraits TMDb
     * déjà présents dans `actors`. Le `INSERT OR IGNORE` ne touche pas une ligne déjà en cache ; seuls les
     * acteurs à UN SEUL portrait TMDb distinct sont repris (HAVING COUNT DISTINCT=1).
     */
    fun oublierRienTrouveEtCompleter(db: SQLiteDatabase, now: Long = System.currentTimeMillis()) {
        // Creates the table directly, without going through the ensure flag; the statement is
        // idempotent.
        creerTable(db)
        db.execSQL("DELETE FROM actor_image_cache WHERE image_url IS NULL")
        // Each group is one actor_key, so an actor whose rows carry two different TMDb URLs is
        // skipped; `now` becomes checked_at for every inserted row.
        db.execSQL(
            "INSERT OR IGNORE INTO actor_image_cache(actor_key, image_url, checked_at) " +
                "SELECT actor_key, image_url, ? FROM actors WHERE image_url LIKE ? " +
                "GROUP BY actor_key HAVING COUNT(DISTINCT image_url) = 1",
            arrayOf(now, "https://image.tmdb.org/%")
        )
    }
}
