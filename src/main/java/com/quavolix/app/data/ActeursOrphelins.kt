/*
 * Finds the provider's actors that no media_actors row references, then deletes them in batches of
 * LOT ids, each batch in its own measured transaction, reporting progress after each batch. All
 * ids are read and the cursor closed before any delete starts.
 */
package com.quavolix.app.data

import android.database.sqlite.SQLiteDatabase
import java.io.IOException

/** Nettoyage des actrices et acteurs qu'aucun média du fournisseur ne relie plus. */
internal object ActeursOrphelins {

    private const val LOT = 1000

    /** Efface les acteurs du fournisseur qu'aucune fiche ne relie plus, par lots de [LOT],
     *  chaque lot dans sa propre transaction. */
    @Throws(IOException::class)
    fun supprimer(
        db: SQLiteDatabase,
        providerKey: String,
        avant: () -> Unit = {},
        journal: JournalBaseOccupee? = AppDatabase.journalOuvert(),
        surProgression: (lignes: Int, total: Int) -> Unit = { _, _ -> }
    ) {
        val ids = ArrayList<Long>()
        db.rawQuery(
            "SELECT id FROM actors WHERE provider_key=?" +
                " AND id NOT IN (SELECT actor_id FROM media_actors WHERE provider_key=?)",
            arrayOf(providerKey, providerKey)
        ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        if (ids.isEmpty()) return
        var lignes = 0
        ids.chunked(LOT).forEach { lot ->
            avant()
            val t = TransactionMesuree(db, "Acteurs sans fiche : effacement", journal)
            t.ouvrir()
            try {
                // The ids are numbers read from the table and joined into the IN list; with 2,500
                // orphans the batches hold 1000, 1000 and 500 ids.
                db.execSQL("DELETE FROM actors WHERE id IN (${lot.joinToString(",")})")
                t.valider()
            } finally {
                // abandonner runs in finally, both after valider and when the delete throws; the
                // exception still propagates and stops the remaining batches.
                t.abandonner()
            }
            lignes += lot.size
            surProgression(lignes, ids.size)
        }
    }
}
