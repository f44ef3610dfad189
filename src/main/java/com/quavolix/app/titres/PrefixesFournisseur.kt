/*
 * Learns the name prefixes of one provider key from its stored movie, series and channel names. It
 * saves them in private preferences under that key and makes them the active set in
 * PrefixesActifs.appris. The preferences also record the last provider used, so charger can
 * restore that set at start-up and choisir can switch to another key.
 */
package com.quavolix.app.titres

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.metadata.FichesNonTrouvees

/** Apprend les préfixes des noms d'un fournisseur et les garde dans les préférences, par clé de fournisseur. */
object PrefixesFournisseur {

    private const val PREFS = "quavolix_prefixes_appris"
    private const val DERNIER = "dernier_fournisseur"
    @Volatile
    private var charge = false

    /**
     * Rows are copied into a list before use closes the cursor, so the returned sequence never
     * touches a closed cursor. Null names are skipped.
     */
    private fun noms(db: SQLiteDatabase, table: String, clePartielle: String): Sequence<String> =
        db.rawQuery("SELECT name FROM $table WHERE provider_key=?", arrayOf(clePartielle)).use { c ->
            buildList { while (c.moveToNext()) c.getString(0)?.let(::add) }
        }.asSequence()

    fun apprendre(context: Context, clePartielle: String, conserverExistants: Boolean = false) {
        val app = context.applicationContext
        val db = AppDatabase.getInstance(app).readableDatabase
        // With conserverExistants, movies and series are learned from empty sequences, so only
        // channel names are learned and they are added to the set already stored for this key.
        val filmsServeur = if (conserverExistants) ApprentissagePrefixes.apprendre(emptySequence()) else ApprentissagePrefixes.apprendre(noms(db, "movies", clePartielle))
        val seriesServeur = if (conserverExistants) ApprentissagePrefixes.apprendre(emptySequence()) else ApprentissagePrefixes.apprendre(noms(db, "series", clePartielle))
        val chainesServeur = ApprentissagePrefixes.apprendre(noms(db, "channels", clePartielle))
        val prefixes = ApprentissagePrefixes.prefixes(listOf(filmsServeur, seriesServeur, chainesServeur)) +
            (if (conserverExistants) lire(app, clePartielle) else emptySet())
        // The stored set replaces any previous set for this key (kept within it with
        // conserverExistants), and this key becomes the last provider.
        prefs(app).edit().putStringSet(clePartielle, prefixes).putString(DERNIER, clePartielle).apply()
        // The active set is assigned before the not-found sheets are retried.
        PrefixesActifs.appris = prefixes
        ActivityLog(app).record(ActivityLog.Event.NOMS_PREFIXES, ApprentissagePrefixes.ligne(filmsServeur, seriesServeur, chainesServeur))
        FichesNonTrouvees.reessayerNomsPropres(app, AppDatabase.getInstance(app).writableDatabase)
    }

private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun charger(context: Context) {
        // The flag makes loading run once per process. With no last provider stored, the active
        // set is left as it is.
        if (charge) return
        charge = true
        prefs(context).getString(DERNIER, null)?.let { PrefixesActifs.appris = lire(context, it) }
    }

fun choisir(context: Context, clePartielle: String?) {
        // A null key changes nothing. A key that was never learned gives an empty active set.
        if (clePartielle == null) return
        PrefixesActifs.appris = lire(context, clePartielle)
        prefs(context).edit().putString(DERNIER, clePartielle).apply()
    }

    /**
     * toSet copies the stored set, so callers never hold the instance returned by
     * SharedPreferences. A missing key gives an empty set.
     */
    fun lire(context: Context, clePartielle: String): Set<String> = prefs(context).getStringSet(clePartielle, null)?.toSet() ?: emptySet()
}
