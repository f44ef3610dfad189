package com.quavolix.app.epgcore.internal

import com.quavolix.app.download.XmlChannelMap
import com.quavolix.app.messages.Erreurs
import java.util.ArrayList

/**
 * Décalage horaire constant (ms) d'une source par rapport à d'autres — mesuré sur des programmes
 * de même titre, à ±4 h l'un de l'autre, dans une fenêtre de ±24 h autour de [now]. Null si la
 * source n'a pas de génération publiée, sinon le résultat de OffsetMath.constantOffset.
 *
 * Identifie les canaux via la table epg_xml_map quand une source l'utilise : on corrèle des canaux
 * nommés différemment entre les deux sources.
 */
fun detectOffset(store: EpgStore, provider: String, srcA: String, srcsB: List<String>, now: Long = System.currentTimeMillis()): Long? {
    val gA = store.publishedGeneration(provider, srcA) ?: return null
    val deltas = ArrayList<Long>()
    for (b in srcsB) {
        val gB = store.publishedGeneration(provider, b) ?: continue
        runCatching {
                val db = store.helper.readableDatabase
                // La carte canal→xml n'est jointe que pour une source qui l'utilise à cette génération.
                val aMap = XmlChannelMap.isUsed(db, provider, srcA, gA)
                val bMap = XmlChannelMap.isUsed(db, provider, b, gB)
                val cte =
                    if (aMap) "JOIN epg_xml_map mp ON mp.provider_key=p.provider_key AND mp.source_key=p.source_key AND mp.generation=p.generation AND mp.xml_channel=substr(p.channel_id, ${1 + "xml:".length}) "
                    else ""
                // Clé de canal côté A : via la carte si elle est utilisée, sinon l'id de canal.
                val cleA = if (aMap) "mp.epg_key" else "p.channel_id"
                val azJoin =
                    if (bMap) "JOIN epg_xml_map mq ON mq.provider_key=p.provider_key AND mq.source_key=? AND mq.generation=? AND mq.epg_key=$cleA "
                    else ""
                val az = if (bMap) "('xml:' || mq.xml_channel)" else cleA
                val args = ArrayList<String>()
                if (bMap) { args += b; args += gB.toString() }
                args += b; args += gB.toString(); args += provider; args += srcA; args += gA.toString()
                args += (now - 86_400_000L).toString(); args += (now + 86_400_000L).toString()
                db.rawQuery(
                    "SELECT q.start_ms - p.start_ms FROM epg_program p $cte$azJoin" +
                        """
                   JOIN epg_program q ON q.provider_key=p.provider_key AND q.source_key=? AND q.generation=? AND q.channel_id=$az
                   AND q.title=p.title AND q.start_ms BETWEEN p.start_ms - 14400000 AND p.start_ms + 14400000
                   WHERE p.provider_key=? AND p.source_key=? AND p.generation=? AND p.start_ms BETWEEN ? AND ?
                   LIMIT 400
                        """.trimIndent(),
                    args.toTypedArray(),
                ).use { c -> while (c.moveToNext()) deltas += c.getLong(0) }
            }
            .onFailure { Erreurs.noter("epgcore", "mesurer le décalage d'un guide", it) }
    }
    return OffsetMath.INSTANCE.constantOffset(deltas)
}
