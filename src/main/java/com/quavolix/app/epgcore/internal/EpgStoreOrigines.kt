/*
 * Reads one provider's channels from the guide's SQLite store through helper.readableDatabase, and
 * closes each cursor with use. It can return the channel count, the ordered id and epg_key pairs,
 * or, for each stream, the source of its best-ranked guide link that still has an unfinished
 * programme. The last query returns an empty map when guideLisible() is false.
 */
package com.quavolix.app.epgcore.internal

/**
 * Gives 0 when the cursor has no first row.
 */
internal fun EpgStore.nombreChaines(fournisseur: String): Int =
    helper.readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM channels WHERE provider_key=?", arrayOf(fournisseur),
    ).use { c -> if (c.moveToFirst()) { c.getInt(0) } else { 0 } }

internal fun EpgStore.chainesEtCles(fournisseur: String): List<Pair<String, String>> {
    val res = mutableListOf<Pair<String, String>>()
    // Rows with equal source_order are ordered by external_id, so the list order is stable between
    // calls.
    helper.readableDatabase.rawQuery(
        "SELECT external_id,epg_key FROM channels WHERE provider_key=? ORDER BY source_order,external_id",
        arrayOf(fournisseur),
    ).use { c -> while (c.moveToNext()) { res += Pair(c.getString(0), c.getString(1)) } }
    return res
}

/**
 * Pour chaque chaîne du fournisseur, la `source_key` de son lien de plus petit rang, si ce lien
 * a encore un programme qui n'est pas fini à [maintenant]. Les chaînes sans tel programme
 * ne figurent pas dans la table.
 */
internal fun EpgStore.originesParChaine(
    fournisseur: String,
    maintenant: Long = System.currentTimeMillis(),
): Map<String, String> {
    val res = HashMap<String, String>()
    if (!guideLisible()) return res
    // Only links whose rang equals the stream's lowest rang are kept, and this filter ignores the
    // time. For example, a stream with links of rang 0 and 1, where every rang-0 programme stopped
    // before maintenant, is left out even if rang 1 still has programmes. With GROUP BY and
    // MIN(start_ms), SQLite takes source_key from the row with the earliest start.
    helper.readableDatabase.rawQuery(
        "SELECT m.stream_id, g.source_key, MIN(g.start_ms) " +
            "FROM epg_lien m " +
            "JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal " +
            "WHERE m.provider_key=? AND g.stop_ms>? " +
            "AND m.rang=(SELECT MIN(m2.rang) FROM epg_lien m2 " +
            "WHERE m2.provider_key=m.provider_key AND m2.stream_id=m.stream_id) " +
            "GROUP BY m.stream_id",
        arrayOf(fournisseur, maintenant.toString()),
    ).use { c ->
        while (c.moveToNext()) { res[c.getString(0)] = c.getString(1).orEmpty() }
    }
    return res
}
