/*
 * Deletes every series-related row that a provider owns, table by table through effacerParLots,
 * then clears the actors left without any media. Rows that point at a series (actor links, TMDB
 * episodes and seasons, episodes, seasons) go before the series and category rows. The
 * media_kind='SERIES' filter leaves that provider's other kinds of media in place.
 */
package com.quavolix.app.series

import com.quavolix.app.data.ActeursOrphelins
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.effacerParLots
import com.quavolix.app.maintenance.DetailCheckStore

/**
 * Efface, par lots, tout le catalogue séries d'un fournisseur, puis les
 * acteurs devenus orphelins.
 */
internal fun effacerSeriesDuFournisseur(database: AppDatabase, providerKey: String) {
    val db = database.writableDatabase
    // The detail-check tables are set up first, so the media_detail_checks deletion below does not
    // run against a missing table.
    DetailCheckStore.ensureTables(db)
    val arguments = arrayOf(providerKey)

    database.effacerParLots(
        "Catalogue séries : effacement",
        "media_actors",
        "media_id",
        "provider_key=? AND media_kind='SERIES'",
        arguments,
        100,
    )
    database.effacerParLots("Catalogue séries : effacement", "episodes_tmdb", "series_id", "provider_key=?", arguments, 20)
    database.effacerParLots("Catalogue séries : effacement", "saisons_tmdb", "series_id", "provider_key=?", arguments, 20)
    database.effacerParLots("Catalogue séries : effacement", "episodes", "series_id", "provider_key=?", arguments, 20)
    database.effacerParLots("Catalogue séries : effacement", "seasons", "series_id", "provider_key=?", arguments, 20)
    database.effacerParLots("Catalogue séries : effacement", "series", "external_id", "provider_key=?", arguments, 1_000)
    database.effacerParLots("Catalogue séries : effacement", "series_categories", "external_id", "provider_key=?", arguments, 1_000)
    database.effacerParLots("Catalogue séries : effacement", "media_metadata_flags", "media_id", "provider_key=? AND media_kind='SERIES'", arguments, 100)
    database.effacerParLots("Catalogue séries : effacement", "media_detail_checks", "media_id", "provider_key=? AND media_kind='SERIES'", arguments, 100)
    // This runs after the media_actors rows are gone, so the actors those rows referenced can now
    // be found as orphans.
    ActeursOrphelins.supprimer(db, providerKey, journal = database.journalBaseOccupee)
}
