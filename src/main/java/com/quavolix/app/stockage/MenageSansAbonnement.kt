/*
 * Deletes rows from the tables listed by tablesAvecCle whose provider_key no longer matches any
 * stored connection profile. EPG tables and the guide channel tables are skipped. The run first
 * checks that every profile row was read back with its server or playlist URL; if not, it logs the
 * fact and returns 0. Each table is cleaned in its own ecrireMesure call, and the total and the
 * affected tables are logged with the elapsed time. Any exception is reported through Erreurs and
 * yields 0.
 */
package com.quavolix.app.stockage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.quavolix.app.arriereplan.RelevesTravaux
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.fournisseur.EffacementFournisseur
import com.quavolix.app.fournisseur.EffaceurAndroid
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

object MenageSansAbonnement {

    /**
     * These guide tables, along with every table prefixed epg_, are never cleaned here.
     */
    private val TABLES_DU_GUIDE = setOf("provider_channel_map", "global_channel")

    fun faire(context: Context): Long = kotlin.runCatching {
        val debut = SystemClock.elapsedRealtime()
        val abonnements = ProfileStore(context).list()

        // Nothing is removed unless every stored profile was read back with a usable address.
        val pasAbonnement = run {
            val base = AppDatabase.getInstance(context).readableDatabase
            // The raw row count catches profiles that ProfileStore could not decode; for example,
            // 3 rows but 2 profiles read aborts the cleanup.
            val lus = base.rawQuery("SELECT COUNT(*) FROM connection_profile", null)
                .use { curseur -> if (curseur.moveToFirst()) curseur.getLong(0) else -1L }
            if (lus != abonnements.size.toLong()) {
                true
            } else {
                abonnements.any { entree ->
                    when (entree.profile.type) {
                        ConnectionType.XTREAM -> entree.profile.serverUrl.isNullOrBlank()
                        ConnectionType.M3U -> entree.profile.playlistUrl.isNullOrBlank()
                    }
                }
            }
        }
        if (pasAbonnement) {
            ActivityLog(context).record(
                ActivityLog.Event.GUIDE_RANGE,
                Tr.t("Base : un abonnement n\u2019a pas pu \u00eatre lu, aucune ligne retir\u00e9e"),
            )
            0L
        } else {
            // Keys come from EffacementFournisseur.cle, so they must match how provider_key was
            // written; the set removes duplicates.
            val valides = abonnements.map { EffacementFournisseur.cle(it.profile) }.toSet()
            val base = AppDatabase.getInstance(context)
            val tables = EffaceurAndroid.BaseAndroid(base).tablesAvecCle()
                .filterNot { it.startsWith("epg_") || it in TABLES_DU_GUIDE }
            var total = 0L
            val rapport = mutableListOf<String>()
            for (table in tables) {
                // Each table gets its own ecrireMesure call, so the count is per table and only
                // tables that lost rows enter the report.
                val supprimees = base.ecrireMesure("M\u00e9nage : lignes sans abonnement") { db ->
                    supprimer(db, table, valides)
                }
                if (supprimees > 0) {
                    total += supprimees
                    rapport += table
                }
            }
            if (total > 0) {
                // The measured time also covers the profile check, since debut is taken before it.
                val duree = SystemClock.elapsedRealtime() - debut
                val detail = rapport.joinToString(", ") + " \u00b7 " + RelevesTravaux.Companion.duree(duree)
                ActivityLog(context).record(
                    ActivityLog.Event.GUIDE_RANGE,
                    Tr.f("Base : %1\$d lignes sans abonnement retir\u00e9es (%2\$s)", total, detail),
                )
            }
            total
        }
    }.onFailure { Erreurs.noter("stockage", "retirer les lignes sans abonnement", it) }.getOrDefault(0L)

    /**
     * With valides {a, b}, the statement ends in NOT IN (?, ?) with a and b bound to 1 and 2. With
     * an empty set, every row with a non-null provider_key is deleted. Rows whose key is null are
     * never touched. The table name is interpolated in quotes because SQLite cannot bind
     * identifiers.
     */
    private fun supprimer(database: SQLiteDatabase, table: String, valides: Set<String>): Int =
        database.compileStatement(
            "DELETE FROM \"$table\" WHERE provider_key IS NOT NULL" +
                if (valides.isEmpty()) ""
                else " AND provider_key NOT IN (${valides.joinToString(", ") { "?" }})",
        ).use { stmt ->
            valides.forEachIndexed { i, valeur -> stmt.bindString(i + 1, valeur) }
            stmt.executeUpdateDelete()
        }
}
