/*
 * Trims media_actors to the first ACTEURS_PAR_TITRE cast positions, then passes each provider key
 * found in actors to ActeursOrphelins.supprimer for cleanup. The provider pass runs only after
 * rows were actually deleted, and the deleted-row count is returned.
 */
package com.quavolix.app.stockage

import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.data.ActeursOrphelins
import java.io.IOException

object MenageActeurs {

    const val ACTEURS_PAR_TITRE = 12

    /**
     * With the bound value 12, rows whose actor_order is 12 or more are deleted, so every order
     * below 12 is kept.
     */
    const val EFFACER_SECONDS_ROLES = "DELETE FROM media_actors WHERE actor_order>=?"

    /** Drops secondary actor roles, then purges orphan actors for each provider if any role was removed. */
    @Throws(IOException::class)
    fun faire(database: SQLiteDatabase): Int {
        val effaces = database.compileStatement(EFFACER_SECONDS_ROLES).use {
            it.bindLong(1, ACTEURS_PAR_TITRE.toLong())
            it.executeUpdateDelete()
        }
        if (effaces > 0) {
            // Keys are read into a list and the cursor is closed before any purge runs, so no
            // writes happen while the query is still open.
            val fournisseurs = mutableListOf<String>()
            database.rawQuery("SELECT DISTINCT provider_key FROM actors", null).use { c ->
                while (c.moveToNext()) fournisseurs.add(c.getString(0))
            }
            for (fournisseur in fournisseurs) {
                ActeursOrphelins.supprimer(database, fournisseur)
            }
        }
        return effaces
    }
}
