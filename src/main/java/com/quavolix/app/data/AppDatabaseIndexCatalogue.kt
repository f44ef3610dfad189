/*
 * Creates and drops the four provider-scoped indexes on movies and on series. Creation goes
 * through indexMesure, which times each statement and hands the duration to the optional journal
 * under one shared job name. IF NOT EXISTS and IF EXISTS make every call repeatable, so dropping
 * and rebuilding can run more than once without failing.
 */
package com.quavolix.app.data

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock

/** Index du catalogue.
 *
 *  Chaque création d'index est minutée et, si un journal est fourni, notée sous le nom du travail.
 */

private fun indexMesure(db: SQLiteDatabase, journal: JournalBaseOccupee?, nom: String, sql: String) {
    // elapsedRealtime is monotonic, so a wall-clock change during a long index build cannot
    // distort the measured duration.
    val t = SystemClock.elapsedRealtime()
    db.execSQL(sql)
    journal?.noter(nom, SystemClock.elapsedRealtime() - t)
}

/** Remet les index du catalogue films. */
fun remettreIndexFilms(
    db: SQLiteDatabase,
    journal: JournalBaseOccupee? = AppDatabase.journalOuvert(),
    nom: String = "Catalogue films : index"
) {
    // Each index starts with provider_key, so per-provider lookups and sorts by category, name,
    // year or first_seen_at can use it; the journal gets four separate durations under the same
    // nom.
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_movies_category ON movies(provider_key, category_external_id, source_order, sort_name)")
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(provider_key, sort_name)")
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_movies_year ON movies(provider_key, year DESC, sort_name)")
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_movies_first_seen ON movies(provider_key, first_seen_at)")
}

/** Allié de [remettreIndexFilms] pour le catalogue séries. */
fun remettreIndexSeries(
    db: SQLiteDatabase,
    journal: JournalBaseOccupee? = AppDatabase.journalOuvert(),
    nom: String = "Catalogue séries : index"
) {
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_series_category ON series(provider_key, category_external_id, source_order, sort_name)")
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_series_name ON series(provider_key, sort_name)")
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_series_year ON series(provider_key, year DESC, sort_name)")
    indexMesure(db, journal, nom, "CREATE INDEX IF NOT EXISTS idx_series_first_seen ON series(provider_key, first_seen_at)")
}

/** Efface les index du catalogue films. */
fun retirerIndexFilms(db: SQLiteDatabase) {
    // Drops are neither timed nor journaled.
    db.execSQL("DROP INDEX IF EXISTS idx_movies_category")
    db.execSQL("DROP INDEX IF EXISTS idx_movies_name")
    db.execSQL("DROP INDEX IF EXISTS idx_movies_year")
    db.execSQL("DROP INDEX IF EXISTS idx_movies_first_seen")
}

/** Allié de [retirerIndexFilms] pour le catalogue séries. */
fun retirerIndexSeries(db: SQLiteDatabase) {
    db.execSQL("DROP INDEX IF EXISTS idx_series_category")
    db.execSQL("DROP INDEX IF EXISTS idx_series_name")
    db.execSQL("DROP INDEX IF EXISTS idx_series_year")
    db.execSQL("DROP INDEX IF EXISTS idx_series_first_seen")
}
