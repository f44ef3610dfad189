/*
 * Stores, per provider key, source key and generation, which XML-file channels each guide channel
 * is linked to, in the epg_xml_map table. pairsOf flattens an in-memory guide map into pairs, and
 * write inserts them under one generation. load reads one generation back as a map whose values
 * carry the xml: prefix, and isUsed tests whether that generation has any row.
 * deleteOtherGenerations drops every other generation for the same provider and source, so only
 * the kept generation's links remain.
 */
package com.quavolix.app.download

import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.data.commencerMesure
import kotlin.Pair
// Table des liens chaîne-guide → chaîne-fichier XML.
internal object XmlChannelMap {

    /** Préfixe des références de chaîne-fichier XML. */
    const val PREFIX = "xml:"

    const val TABLE = "epg_xml_map"

    /** Référence préfixée d'une chaîne-fichier XML. */
    fun channelRef(channel: String): String = "$PREFIX$channel"

    /** Efface les liens des autres générations. */
    fun deleteOtherGenerations(
        database: SQLiteDatabase,
        providerKey: String,
        sourceKey: String,
        generation: Long,
    ) {
        // Removes every row of this provider and source whose generation differs from the given
        // one; the generation is bound as text.
        database.delete(
            TABLE,
            "provider_key=? AND source_key=? AND generation<>?",
            arrayOf(providerKey, sourceKey, generation.toString()),
        )
    }

    /** Vrai si au moins un lien existe pour cette génération. */
    fun isUsed(
        database: SQLiteDatabase,
        providerKey: String,
        sourceKey: String,
        generation: Long,
    ): Boolean {
        // LIMIT 1 stops at the first match, moveToFirst is true only if a row came back, and use
        // closes the cursor either way.
        return database.rawQuery(
            "SELECT 1 FROM $TABLE WHERE provider_key=? AND source_key=? AND generation=? LIMIT 1",
            arrayOf(providerKey, sourceKey, generation.toString()),
        ).use { it.moveToFirst() }
    }

    /**
     * Chargement de la table des liens chaîne-guide → chaîne-fichier XML d'une génération.
     * La clé est l'ID de chaîne du guide. Null si aucun lien.
     */
    fun load(
        database: SQLiteDatabase,
        providerKey: String,
        sourceKey: String,
        generation: Long,
    ): Map<String, List<String>>? {
        val links = HashMap<String, MutableList<String>>()
        database.rawQuery(
            "SELECT epg_key, xml_channel FROM $TABLE WHERE provider_key=? AND source_key=? AND generation=?",
            arrayOf(providerKey, sourceKey, generation.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Several rows may share an epg_key, so each key collects a list; for example rows
                // (a, x1) and (a, x2) give a mapped to [xml:x1, xml:x2].
                links.getOrPut(cursor.getString(0)) { ArrayList(1) }.add(channelRef(cursor.getString(1)))
            }
        }
        // An empty result becomes null, so callers get null rather than an empty map when this
        // generation has no links.
        return links.takeIf { it.isNotEmpty() }
    }

    /**
     * Écriture de la table [TABLE] : liens chaîne-guide → chaîne-fichier XML, dans la
     * transaction ouverte par la mesure. L'annulation est vérifiée toutes les 2000 lignes.
     */
    fun write(
        database: SQLiteDatabase,
        providerKey: String,
        sourceKey: String,
        generation: Long,
        pairs: List<Pair<String, String>>,
        cancelled: () -> Boolean = { false },
    ) {
        // With no pairs nothing is written and no measurement is started.
        if (pairs.isEmpty()) return
        val mesure = database.commencerMesure("Guide : chaînes liées")
        try {
            database.compileStatement(
                "INSERT OR REPLACE INTO $TABLE(provider_key,source_key,generation,epg_key,xml_channel) VALUES(?,?,?,?,?)",
            ).use { statement ->
                pairs.forEachIndexed { index, pair ->
                    if (index % 2_000 == 0 && cancelled()) throw InterruptedException("EPG cancelled")
                    // Cancellation is checked before rows 0, 2000, 4000 and so on, and the thrown
                    // InterruptedException skips setTransactionSuccessful. The one compiled
                    // statement is reused for every row, so its bindings are cleared before each
                    // rebinding.
                    statement.clearBindings()
                    statement.bindString(1, providerKey)
                    statement.bindString(2, sourceKey)
                    statement.bindLong(3, generation)
                    // second goes to epg_key and first to xml_channel; pairsOf puts the set
                    // element first and the map key second.
                    statement.bindString(4, pair.second)
                    statement.bindString(5, pair.first)
                    // INSERT OR REPLACE makes a row that conflicts with a table constraint
                    // overwrite the old row instead of aborting the loop.
                    statement.executeInsert()
                }
            }
            // Reached only if every row was inserted; it marks the transaction that must already
            // be open on this thread as successful.
            database.setTransactionSuccessful()
        } finally {
            // Runs on success, cancellation or SQL failure, so the measurement is always ended.
            mesure.terminer()
        }
    }

    /**
     * Aplatit la table chaîne-guide → chaînes-fichier en paires (chaîne-fichier, chaîne-guide).
     */
    fun pairsOf(guide: Map<String, Set<String>>): List<Pair<String, String>> = guide.flatMap { (channel, keys) ->
        keys.map { Pair(it, channel) }
    }

}
