/*
 * Keeps one record per provider, media kind and media id of when a catalogue entry was last
 * checked and what the Wikidata and TMDb lookups found, in two SQLite tables that the object
 * creates and migrates on first use. Every public entry point first runs ensure, which goes
 * through preparer once per process under a lock, so callers need no setup step. Writers that need
 * a flag row go through ensureRow, which inserts one only while the entry still exists in the
 * series or movies table. For an entry that has left the catalogue, their following UPDATE
 * statements then change nothing. Readers turn rows into Flags, and the due checks compare those
 * timestamps against the retry delays to decide whether a lookup runs again.
 */
package com.quavolix.app.maintenance

import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.recherche.TravailIndex

/**
 * État de normalisation par fiche d'un catalogue : consultation Wikidata et recherche
 * TMDb, dates et rattachement choisi par l'utilisateur.
 */
object DetailCheckStore {

    const val KIND_SERIES = "SERIES"
    const val KIND_MOVIE = "MOVIE"
    /**
     * The TMDb statuses are stored as text in tmdb_status, and nomChangeSql writes the same
     * NOT_FOUND text literally, so the two must stay equal.
     */
    const val TMDB_FOUND = "FOUND"
    const val TMDB_NOT_FOUND = "NOT_FOUND"
    const val TMDB_ERROR = "ERROR"
    /**
     * 24 hours in milliseconds, 86,400,000.
     */
    const val WIKIDATA_RETRY_MS = 24 * 60 * 60 * 1000L
    /**
     * 30 days, 2,592,000,000 ms; the Int product 2,592,000 is widened by the final 1000L, so the
     * result does not overflow.
     */
    const val TMDB_NOT_FOUND_RETRY_MS = 30 * 24 * 60 * 60 * 1000L
    /**
     * One hour, 3,600,000 ms; revalidationDue uses the same delay.
     */
    const val TMDB_ERROR_RETRY_MS = 60 * 60 * 1000L

    /**
     * Built by apportTmdb from the comma-separated tmdb_apport column and the provider_overview
     * column.
     */
    class ApportTmdb(val champs: List<String>, val synopsisFournisseur: String?)

    /**
     * Snapshot returned by flags(); a null field means the column was NULL or no row exists.
     */
    data class Flags(
        val tmdbId: Long?,
        val tmdbStatus: String?,
        val tmdbCheckedAt: Long?,
        val wikidataCheckedAt: Long?,
        val wikiOverview: String?,
        /** Niveau des règles TMDb ; null = pas encore renseigné. */
        val rules: Int? = null,
        /** Langue de la fiche TMDb retenue. */
        val tmdbLang: String? = null,
        /** La fiche TMDb provient d'un choix explicite de l'utilisateur. */
        val choisie: Boolean = false,
    ) {
        companion object {
            /**
             * All fields null and choisie false; flags() returns it when no row exists, so
             * wikidataDue and tmdbDue both report due for such an entry.
             */
            val EMPTY = Flags(null, null, null, null, null, null)
        }
    }

    /**
     * preparer adds each missing column in list order. The CREATE statements list none of these
     * columns, so new databases also receive them through ALTER.
     */
    private val COLONNES_AJOUTEES = listOf(
        "tmdb_rules" to "INTEGER",
        "tmdb_apport" to "TEXT",
        "provider_overview" to "TEXT",
        // Nom de la fiche au moment du « non trouvé » : détecter un renommage.
        "tmdb_nom" to "TEXT",
        // Titre d'origine noté pour la fiche.
        "tmdb_titre_original" to "TEXT",
        // 1 quand la fiche TMDb a été choisie à la main.
        "tmdb_choisi" to "INTEGER",
    )

    private fun colonneExiste(database: SQLiteDatabase, tableName: String, column: String): Boolean =
        database.rawQuery("PRAGMA table_info($tableName)", null).use { curseur ->
            val index = curseur.getColumnIndexOrThrow("name")
            var trouve = false
            while (!trouve && curseur.moveToNext()) trouve = curseur.getString(index) == column
            trouve
        }

    /**
     * Volatile so the unlocked fast-path read in preparer sees the true written inside the
     * synchronized block.
     */
    @Volatile
    private var ensured = false

    /**
     * Binds preparer's two functions to this database.
     */
    private fun ensure(database: SQLiteDatabase) =
        preparer(
            executerSql = { sql -> database.execSQL(sql) },
            colonnePresente = { table, colonne -> colonneExiste(database, table, colonne) },
        )

    /** Une ligne de drapeaux, créée seulement si la fiche est encore au catalogue. */
    private fun ensureRow(database: SQLiteDatabase, providerKey: String, mediaKind: String, mediaId: String) {
        // The schema must exist before the INSERT below can run.
        ensure(database)
        // INSERT OR IGNORE leaves an existing row untouched, so repeated calls never reset its
        // columns; the EXISTS guard inserts nothing for an entry gone from the catalogue.
        database.execSQL(
            """
            INSERT OR IGNORE INTO media_metadata_flags(provider_key, media_kind, media_id)
            SELECT ?,?,? WHERE EXISTS(
                SELECT 1 FROM ${table(mediaKind)} WHERE provider_key=? AND external_id=?)
            """,
            arrayOf(providerKey, mediaKind, mediaId, providerKey, mediaId),
        )
    }

    /**
     * Any kind other than SERIES, MOVIE included, maps to the movies table.
     */
    private fun table(mediaKind: String) = if (mediaKind == KIND_SERIES) "series" else "movies"

    fun ensureTables(database: SQLiteDatabase) {
        ensure(database)
    }

    /** [placeholders] est la liste des marqueurs SQL (« ?,?,… ») correspondant à [ids]. */
    fun clearMedia(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        placeholders: String,
        ids: Array<out Any?>,
    ) {
        ensure(database)
        // Bound as providerKey, mediaKind, then ids spread out, so placeholders must hold exactly
        // ids.size markers; for example, three ids need "?,?,?".
        database.execSQL(
            "DELETE FROM media_metadata_flags WHERE provider_key=? AND media_kind=? AND media_id IN (" +
                placeholders + ")",
            arrayOf(providerKey, mediaKind, *ids),
        )
        // Both tables are cleared with the same keys, so flags and last-check dates disappear
        // together.
        database.execSQL(
            "DELETE FROM media_detail_checks WHERE provider_key=? AND media_kind=? AND media_id IN (" +
                placeholders + ")",
            arrayOf(providerKey, mediaKind, *ids),
        )
    }

    fun clearProvider(database: SQLiteDatabase, providerKey: String, mediaKind: String) {
        ensure(database)
        // Removes every entry of one provider and kind, whatever its id.
        database.execSQL(
            "DELETE FROM media_metadata_flags WHERE provider_key=? AND media_kind=?",
            arrayOf(providerKey, mediaKind),
        )
        database.execSQL(
            "DELETE FROM media_detail_checks WHERE provider_key=? AND media_kind=?",
            arrayOf(providerKey, mediaKind),
        )
    }

    fun effacerApportTmdb(database: SQLiteDatabase, providerKey: String, mediaKind: String, mediaId: String) {
        ensure(database)
        // Only the accumulated fields and the kept synopsis are cleared, so the next
        // noterApportTmdb starts a fresh list and keeps its own synopsis.
        database.execSQL(
            "UPDATE media_metadata_flags SET tmdb_apport=NULL, provider_overview=NULL WHERE provider_key=? AND media_kind=? AND media_id=?",
            arrayOf(providerKey, mediaKind, mediaId),
        )
    }

    fun markChecked(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
        checkedAt: Long = System.currentTimeMillis(),
    ) {
        ensure(database)
        // INSERT OR REPLACE overwrites an earlier checked_at; the same catalogue guard as
        // ensureRow skips entries no longer present.
        database.execSQL(
            """
            INSERT OR REPLACE INTO media_detail_checks(provider_key, media_kind, media_id, checked_at)
            SELECT ?,?,?,? WHERE EXISTS(
                SELECT 1 FROM ${table(mediaKind)} WHERE provider_key=? AND external_id=?)
            """,
            arrayOf(providerKey, mediaKind, mediaId, checkedAt, providerKey, mediaId),
        )
    }

    fun markWikidata(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
        wikiOverview: String?,
        checkedAt: Long = System.currentTimeMillis(),
    ) {
        // The row must exist first, or the UPDATE would match nothing.
        ensureRow(database, providerKey, mediaKind, mediaId)
        // COALESCE makes a null overview record the check date without erasing an overview stored
        // earlier.
        database.execSQL(
            """
            UPDATE media_metadata_flags
            SET wikidata_checked_at=?, wiki_overview=COALESCE(?, wiki_overview)
            WHERE provider_key=? AND media_kind=? AND media_id=?
            """,
            arrayOf(checkedAt, wikiOverview, providerKey, mediaKind, mediaId),
        )
    }

    /**
     * Records a TMDb lookup result; the status and id are always overwritten, while rules and
     * language follow the CASE rules below.
     */
    fun markTmdb(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
        tmdbStatus: String,
        tmdbId: Long?,
        tmdbCheckedAt: Long = System.currentTimeMillis(),
        rules: Int? = null,
        lang: String? = null,
    ) {
        // tmdbId is bound three times and rules twice to feed the CASE tests. For example, id 42
        // with rules null keeps stored rules 1; id null sets both rules and lang to NULL whatever
        // is passed.
        ensureRow(database, providerKey, mediaKind, mediaId)
        // Sans fiche TMDb (id à null), règles et langue sont effacées ; avec une fiche,
        // une valeur absente laisse l'ancienne en place.
        database.execSQL(
            """
            UPDATE media_metadata_flags
            SET tmdb_status=?, tmdb_id=?, tmdb_checked_at=?,
                tmdb_rules=CASE WHEN ? IS NULL THEN NULL
                                WHEN ? IS NULL THEN tmdb_rules ELSE ? END,
                tmdb_lang=CASE WHEN ? IS NULL THEN NULL ELSE COALESCE(?, tmdb_lang) END
            WHERE provider_key=? AND media_kind=? AND media_id=?
            """,
            arrayOf(
                tmdbStatus, tmdbId, tmdbCheckedAt, tmdbId, rules, rules, tmdbId,
                lang, providerKey, mediaKind, mediaId,
            ),
        )
        // Le nom n'est conservé que pour un « non trouvé » : c'est le nom cherché,
        // donc la comparaison utile à la relance longue (nomChangeSql).
        if (tmdbStatus == TMDB_NOT_FOUND && tmdbId == null) {
            // Copies the catalogue name as it is now; the subquery gives NULL if the entry has
            // gone.
            database.execSQL(
                """
                UPDATE media_metadata_flags
                SET tmdb_nom=(SELECT name FROM ${table(mediaKind)}
                              WHERE provider_key=? AND external_id=?)
                WHERE provider_key=? AND media_kind=? AND media_id=?
                """,
                arrayOf(providerKey, mediaId, providerKey, mediaKind, mediaId),
            )
        } else {
            // Any other outcome clears tmdb_nom, so nomChangeSql can no longer match this entry.
            database.execSQL(
                "UPDATE media_metadata_flags SET tmdb_nom=NULL WHERE provider_key=? AND media_kind=? AND media_id=?",
                arrayOf(providerKey, mediaKind, mediaId),
            )
        }
    }

    /**
     * Une fiche a été choisie à la main : date du contrôle TMDb, langue de la fiche
     * retenue et marque « choisie ».
     */
    fun marquerChoisie(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
        tmdbId: Long?,
        tmdbCheckedAt: Long = System.currentTimeMillis(),
        lang: String? = null,
    ) {
        // Rules 2 go through markTmdb with FOUND status, and a null lang keeps the stored
        // language.
        if (tmdbId != null) {
            // Règles à 2 : une fiche choisie n'est pas revalidée (voir revalidationDue).
            markTmdb(database, providerKey, mediaKind, mediaId, TMDB_FOUND, tmdbId, tmdbCheckedAt, 2, lang)
        } else {
            // Without an id, tmdb_id, status and rules are left as they are; only the flag below
            // changes to 0.
            ensureRow(database, providerKey, mediaKind, mediaId)
        }
        // Runs after the row was ensured; if the entry left the catalogue there is no row and
        // nothing changes.
        database.execSQL(
            "UPDATE media_metadata_flags SET tmdb_choisi=? WHERE provider_key=? AND media_kind=? AND media_id=?",
            arrayOf(if (tmdbId != null) 1 else 0, providerKey, mediaKind, mediaId),
        )
    }

    /** Effacer la fiche choisie : la recherche automatique peut reprendre. */
    fun oublierFicheChoisie(database: SQLiteDatabase, providerKey: String, mediaKind: String, mediaId: String) {
        // Only ensure, not ensureRow: an entry without a flag row stays without one. tmdb_lang,
        // tmdb_titre_original, the apport columns and the Wikidata columns are kept. With
        // tmdb_checked_at NULL, tmdbDue reports due at once when TMDb is enabled.
        ensure(database)
        database.execSQL(
            """
            UPDATE media_metadata_flags
            SET tmdb_id=NULL, tmdb_status=NULL, tmdb_checked_at=NULL,
                tmdb_rules=NULL, tmdb_nom=NULL, tmdb_choisi=0
            WHERE provider_key=? AND media_kind=? AND media_id=?
            """,
            arrayOf(providerKey, mediaKind, mediaId),
        )
    }

    /**
     * Ce que les contrôles TMDb ont noté pour cette fiche : les champs apportés et le
     * synopsis du fournisseur gardé. Null si rien n'a jamais été noté.
     */
    fun apportTmdb(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
    ): ApportTmdb? {
        ensure(database)
        return database.rawQuery(
            "SELECT tmdb_apport,provider_overview FROM media_metadata_flags WHERE provider_key=? AND media_kind=? AND media_id=?",
            arrayOf(providerKey, mediaKind, mediaId),
        ).use { curseur ->
            if (!curseur.moveToFirst() || curseur.isNull(0)) null
            else ApportTmdb(
                champs = curseur.getString(0).split(',').filter { it.isNotBlank() },
                synopsisFournisseur = if (curseur.isNull(1)) null else curseur.getString(1),
            )
        }
    }

    /** Note le titre d'origine de la fiche ; un titre null ou vide l'efface. */
    fun noterTitreOriginal(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
        titre: String?,
    ) {
        ensureRow(database, providerKey, mediaKind, mediaId)
        // Trims before testing, so "  Alien " is stored as "Alien" and a blank title as NULL.
        val titreNorme = titre?.trim().orEmpty().takeIf { it.isNotEmpty() }
        database.execSQL(
            "UPDATE media_metadata_flags SET tmdb_titre_original=? WHERE provider_key=? AND media_kind=? AND media_id=?",
            arrayOf(titreNorme, providerKey, mediaKind, mediaId),
        )
        // Called after the write with the same keys, whether or not a row was updated.
        TravailIndex.ficheChangee(database, providerKey, mediaKind, mediaId)
    }

    fun noterApportTmdb(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
        champs: Collection<String>,
        synopsisFournisseur: String?,
    ) {
        // Les champs d'un contrôle s'ajoutent à ceux des précédents ; le premier
        // synopsis fournisseur noté reste gardé.
        ensureRow(database, providerKey, mediaKind, mediaId)
        // apportTmdb runs ensure again, which returns at once once the schema is ready.
        val precedent = apportTmdb(database, providerKey, mediaKind, mediaId)
        // A linked set keeps first-seen order and drops duplicates: stored "title,poster" plus
        // ["poster","year"] gives "title,poster,year".
        val cumul = linkedSetOf<String>()
        precedent?.champs?.let(cumul::addAll)
        cumul.addAll(champs)
        // The first non-null synopsis ever stored wins over the new one.
        val synopsis = precedent?.synopsisFournisseur ?: synopsisFournisseur
        database.execSQL(
            "UPDATE media_metadata_flags SET tmdb_apport=?, provider_overview=? WHERE provider_key=? AND media_kind=? AND media_id=?",
            arrayOf(cumul.joinToString(","), synopsis, providerKey, mediaKind, mediaId),
        )
    }

    fun lastCheck(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
    ): Long? {
        ensure(database)
        // Null when the entry was never checked or its check was cleared.
        return database.rawQuery(
            "SELECT checked_at FROM media_detail_checks WHERE provider_key=? AND media_kind=? AND media_id=?",
            arrayOf(providerKey, mediaKind, mediaId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    }

    fun flags(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        mediaId: String,
    ): Flags {
        ensure(database)
        return database.rawQuery(
            "SELECT tmdb_id,tmdb_status,tmdb_checked_at,wikidata_checked_at,wiki_overview," +
                "tmdb_rules,tmdb_lang,tmdb_choisi " +
                "FROM media_metadata_flags WHERE provider_key=? AND media_kind=? AND media_id=?",
            arrayOf(providerKey, mediaKind, mediaId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return Flags.EMPTY
            // ensureRow leaves tmdb_choisi NULL, which reads here as false.
            Flags(
                tmdbId = if (cursor.isNull(0)) null else cursor.getLong(0),
                tmdbStatus = if (cursor.isNull(1)) null else cursor.getString(1),
                tmdbCheckedAt = if (cursor.isNull(2)) null else cursor.getLong(2),
                wikidataCheckedAt = if (cursor.isNull(3)) null else cursor.getLong(3),
                wikiOverview = if (cursor.isNull(4)) null else cursor.getString(4),
                rules = if (cursor.isNull(5)) null else cursor.getInt(5),
                tmdbLang = if (cursor.isNull(6)) null else cursor.getString(6),
                choisie = !cursor.isNull(7) && cursor.getInt(7) != 0,
            )
        }
    }

    fun wikidataDue(flags: Flags, now: Long): Boolean {
        // Never checked means due. For example, checked at 0 becomes due at 86,400,000.
        val lastCheck = flags.wikidataCheckedAt ?: return true
        return now - lastCheck >= WIKIDATA_RETRY_MS
    }

    fun tmdbDue(flags: Flags, tmdbEnabled: Boolean, now: Long): Boolean {
        // A found id stops automatic searches; revalidationDue covers those entries instead.
        if (!tmdbEnabled || flags.tmdbId != null) return false
        val lastCheck = flags.tmdbCheckedAt ?: return true
        // NOT_FOUND waits 30 days and every other status, ERROR or null included, waits one hour.
        // For example, NOT_FOUND checked at 0 is not due at 3,600,000 but is due at 2,592,000,000.
        val retryDelay =
            if (flags.tmdbStatus == TMDB_NOT_FOUND) TMDB_NOT_FOUND_RETRY_MS else TMDB_ERROR_RETRY_MS
        return now - lastCheck >= retryDelay
    }

    /**
     * Repassage des fiches déjà trouvées dont les règles sont sous le niveau 2,
     * au plus une fois par heure.
     */
    fun revalidationDue(flags: Flags, tmdbEnabled: Boolean, now: Long): Boolean {
        if (!tmdbEnabled || flags.tmdbId == null) return false
        // Null rules count as 0, so entries found before rules were recorded get revalidated.
        if ((flags.rules ?: 0) >= 2) return false
        val lastCheck = flags.tmdbCheckedAt ?: return true
        return now - lastCheck >= TMDB_ERROR_RETRY_MS
    }

    /** Condition SQL (alias f pour les drapeaux, m pour la fiche) : le nom a changé depuis le « non trouvé ». */
    fun nomChangeSql(): String =
        "(f.tmdb_id IS NULL AND f.tmdb_status='NOT_FOUND' AND f.tmdb_nom IS NOT NULL AND f.tmdb_nom<>m.name)"

    /** Nombre de fiches « non trouvées » dont la relance n'est pas encore due et dont le nom n'a pas changé. */
    fun nonTrouveesEnAttente(
        database: SQLiteDatabase,
        providerKey: String,
        mediaKind: String,
        checkedSince: Long = System.currentTimeMillis(),
    ): Int {
        ensure(database)
        // The count covers rows that tmdbDue would still hold back. For example, checkedSince
        // 3,000,000,000 gives cutoff 408,000,000, so a check at 500,000,000 counts and one at
        // 400,000,000 does not. rawQuery takes only strings; the INTEGER affinity of
        // tmdb_checked_at makes SQLite compare the text cutoff as a number. A NULL catalogue name
        // makes the NOT clause NULL, so that row is excluded.
        return database.rawQuery(
            """
            SELECT COUNT(*) FROM ${table(mediaKind)} m
            JOIN media_metadata_flags f
              ON f.provider_key=m.provider_key AND f.media_kind=? AND f.media_id=m.external_id
            WHERE m.provider_key=? AND f.tmdb_id IS NULL AND f.tmdb_status=?
              AND f.tmdb_checked_at>? AND NOT ${nomChangeSql()}
            """,
            arrayOf(mediaKind, providerKey, TMDB_NOT_FOUND, (checkedSince - TMDB_NOT_FOUND_RETRY_MS).toString()),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
    }

    /** Oblige la prochaine utilisation à revérifier le schéma. */
    internal fun oublierTables() {
        // The next ensure runs every schema step again; each one checks before it acts.
        ensured = false
    }

    /**
     * Reports whether the schema steps have completed in this process.
     */
    internal fun tablesPretes(): Boolean = ensured

    /**
     * Takes the SQL runner and the column probe as functions; ensure binds them to a real
     * SQLiteDatabase.
     */
    internal fun preparer(executerSql: (String) -> Unit, colonnePresente: (String, String) -> Boolean) {
        // Double vérification : le verrou n'est pris que tant que le schéma n'est pas garanti.
        if (ensured) return
        // The second check catches a thread that finished the work while this one waited;
        // returning inside the inline block releases the lock.
        synchronized(this) {
            if (ensured) return
            // IF NOT EXISTS keeps the statement harmless on later runs; WITHOUT ROWID stores rows
            // directly under the three-part key.
            executerSql(
                """
                CREATE TABLE IF NOT EXISTS media_detail_checks (
                    provider_key TEXT NOT NULL, media_kind TEXT NOT NULL, media_id TEXT NOT NULL,
                    checked_at INTEGER NOT NULL,
                    PRIMARY KEY(provider_key, media_kind, media_id)
                ) WITHOUT ROWID
                """.trimIndent(),
            )
            executerSql(
                """
                CREATE TABLE IF NOT EXISTS media_metadata_flags (
                    provider_key TEXT NOT NULL, media_kind TEXT NOT NULL, media_id TEXT NOT NULL,
                    tmdb_id INTEGER, tmdb_status TEXT, tmdb_checked_at INTEGER,
                    wikidata_checked_at INTEGER, wiki_overview TEXT, tmdb_rules INTEGER,
                    tmdb_lang TEXT,
                    PRIMARY KEY(provider_key, media_kind, media_id)
                ) WITHOUT ROWID
                """.trimIndent(),
            )
            // Migration : les colonnes ajoutées après coup (ALTER ne sait pas faire IF NOT EXISTS).
            for ((colonne, type) in COLONNES_AJOUTEES) {
                if (!colonnePresente("media_metadata_flags", colonne)) {
                    val sql = "ALTER TABLE media_metadata_flags ADD COLUMN $colonne $type"
                    // AjoutColonne.ajouter receives the same executor along with the ALTER
                    // statement.
                    AjoutColonne.ajouter(executerSql, sql)
                }
            }
            // Set only after every step succeeded; if one throws, ensured stays false and the next
            // call repeats all steps.
            ensured = true
        }
    }
}
