/*
 * Extension on AppDatabase that deletes one provider's movie rows table by table in batches, then
 * prunes the actors left orphaned by those deletions.
 */
package com.quavolix.app.film

import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.data.ActeursOrphelins
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.effacerParLots
import com.quavolix.app.maintenance.DetailCheckStore
import java.io.IOException

/**
 * Efface les films d'un fournisseur, leurs acteurs, categories, marques et
 * verifications de details, puis les acteurs devenus orphelins.
 */
@Throws(IOException::class)
fun AppDatabase.effacerFilmsDuFournisseur(providerKey: String) {
    val database = writableDatabase
    // Runs before any delete so that the tables DetailCheckStore manages are in place when
    // media_detail_checks is targeted.
    DetailCheckStore.ensureTables(database)
    val arguments = arrayOf(providerKey)

    // Tables shared with other media filter on media_kind='MOVIE' so that the provider's other
    // rows stay, and they use batches of 100. The movie-only tables use 1,000.
    effacerParLots("Catalogue films : effacement", "media_actors", "media_id",
        "provider_key=? AND media_kind='MOVIE'", arguments, 100)
    effacerParLots("Catalogue films : effacement", "movies", "external_id", "provider_key=?", arguments, 1_000)
    effacerParLots("Catalogue films : effacement", "movie_categories", "external_id", "provider_key=?",
        arguments, 1_000)
    effacerParLots("Catalogue films : effacement", "media_metadata_flags", "media_id",
        "provider_key=? AND media_kind='MOVIE'", arguments, 100)
    effacerParLots("Catalogue films : effacement", "media_detail_checks", "media_id",
        "provider_key=? AND media_kind='MOVIE'", arguments, 100)
    // Runs last, after the media_actors links are gone, so that actors referenced only by these
    // movies can be found as orphans.
    ActeursOrphelins.supprimer(database, providerKey, journal = journalBaseOccupee)
}
