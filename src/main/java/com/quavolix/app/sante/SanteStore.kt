/*
 * Records provider health in a private SharedPreferences file, keeping separate keys per provider
 * under the "jours|", "guide|" and "essais|" prefixes. noter turns an event into per-day counters
 * through SanteReleves and rewrites the day map that jours reads back, while EPG_OK events only
 * store a timestamp for dernierGuideReussi. noterChaine and chainesMortes keep a separate JSON
 * object of per-stream states encoded by ChaineMorte. Both read-modify-write paths hold the
 * companion lock VERROU, which every instance in the process shares.
 */
package com.quavolix.app.sante

import android.content.Context
import com.quavolix.app.profils.Profils
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * Persistance du profil de santé, dans son fichier SharedPreferences.
 * Deux parties indépendantes :
 *  - [noter]/[jours] : bilan quotidien, compté par tranche de 30 minutes.
 *  - [noterChaine]/[chainesMortes] : verdicts par chaîne ([ChaineMorte]).
 */
class SanteStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs =
        appContext.getSharedPreferences("quavolix_sante", Context.MODE_PRIVATE)

    /**
     * Enregistre un relevé pour le fournisseur retenu. `EPG_OK` note le
     * dernier guide réussi ; tout autre code est compté dans la tranche
     * de 30 minutes du jour.
     */
    fun noter(chaosCode: String, mediaId: String?, epochMs: Long) {
        // Events are dropped when Profils returns no retained provider, so nothing is recorded
        // until one is chosen.
        val cle = Profils.fournisseurRetenu(appContext) ?: return
        if (chaosCode == "EPG_OK") {
            prefs.edit().putLong("guide|$cle", epochMs).apply()
            return
        }
        val moment = java.util.Calendar.getInstance().apply {
            timeInMillis = epochMs
        }
        // Half-hour slot of the local day, from 0 to 47: at 14:45 it is 14 * 2 + 45 / 30 = 29.
        val tranche = moment.get(java.util.Calendar.HOUR_OF_DAY) * 2 +
            moment.get(java.util.Calendar.MINUTE) / 30
        val apport = SanteReleves.compter(chaosCode, mediaId, tranche)
        // When SanteReleves.compter yields no counters, the stored map is left untouched.
        if (apport.isEmpty()) return
        // The lock keeps two concurrent events from reading the same map and each writing back a
        // copy that loses the other's counters.
        synchronized(VERROU) {
            val jours = jours(cle)
            val jour = cleJour(epochMs)
            val entree = SanteReleves.fusionner(jours[jour].orEmpty(), apport)
            // The added pair replaces the day's entry with the merged one, and the whole map then
            // goes through elaguer before it is written.
            ecrireJours(cle, SanteReleves.elaguer(jours + (jour to entree)))
        }
    }

    fun jours(cleFournisseur: String): Map<String, Map<String, Int>> {
        // Stored JSON that cannot be parsed yields an empty map instead of an exception.
        val racine = runCatching {
            JSONObject(prefs.getString("jours|$cleFournisseur", "{}") ?: "{}")
        }.getOrNull() ?: return emptyMap()
        val resultat = LinkedHashMap<String, Map<String, Int>>()
        for (jour in racine.keys()) {
            // Les jours dont la valeur n'est pas un objet sont ignorés.
            val obj = racine.optJSONObject(jour) ?: continue
            resultat[jour] = obj.keys().asSequence().associateWith { compteur ->
                obj.optInt(compteur, 0)
            }
        }
        return resultat
    }

    private fun ecrireJours(cleFournisseur: String, jours: Map<String, Map<String, Int>>) {
        val racine = JSONObject()
        for ((jour, compteurs) in jours) {
            racine.put(jour, JSONObject().apply {
                for ((compteur, valeur) in compteurs) put(compteur, valeur)
            })
        }
        // Replaces the provider's whole day map, and apply commits the write asynchronously.
        prefs.edit().putString("jours|$cleFournisseur", racine.toString()).apply()
    }

    /**
     * A stored 0, which is also the missing-key default, means no successful guide was recorded,
     * so the result is null.
     */
    fun dernierGuideReussi(cleFournisseur: String): Long? =
        prefs.getLong("guide|$cleFournisseur", 0L).takeIf { it > 0L }

    /**
     * Consigne l'issue d'un essai de chaîne ([ChaineMorte.noter]) et ne
     * garde que les [MAX_CHAINES] chaînes notées le plus récemment.
     */
    fun noterChaine(
        cleFournisseur: String,
        streamId: String,
        jamaisJoue: Boolean,
        epochMs: Long = System.currentTimeMillis(),
    ) {
        synchronized(VERROU) {
            val cle = "essais|$cleFournisseur"
            // A corrupt document restarts from an empty object, which discards all previous stream
            // states.
            val racine = runCatching { JSONObject(prefs.getString(cle, "{}") ?: "{}") }
                .getOrNull() ?: JSONObject()
            val nouveau = ChaineMorte.noter(
                ChaineMorte.decoder(racine.optString(streamId)), epochMs, jamaisJoue,
            )
            // Removing the key before putting it moves the stream to the end of the key order, so
            // the first keys are the least recently noted streams.
            racine.remove(streamId)
            racine.put(streamId, ChaineMorte.encoder(nouveau))
            val cles = racine.keys().asSequence().toList()
            if (cles.size > MAX_CHAINES) {
                // Only the overflow is dropped from the front: with 61 keys, take(1) removes the
                // single oldest stream.
                cles.take(cles.size - MAX_CHAINES).forEach(racine::remove)
            }
            prefs.edit().putString(cle, racine.toString()).apply()
        }
    }

    /** Chaînes de [streamIds] jugées mortes, chacune avec la valeur de [ChaineMorte.depuis]. */
    fun chainesMortes(
        cleFournisseur: String,
        streamIds: Collection<String>,
        epochMs: Long = System.currentTimeMillis(),
    ): List<Pair<String, Long>> {
        val racine = runCatching {
            JSONObject(prefs.getString("essais|$cleFournisseur", "{}") ?: "{}")
        }.getOrNull() ?: return emptyList()
        // Results follow the order of streamIds. A stream that is not judged dead, or whose depuis
        // value is null, is left out.
        return streamIds.mapNotNull { id ->
            val etat = ChaineMorte.decoder(racine.optString(id))
            if (!ChaineMorte.estMorte(etat, epochMs)) return@mapNotNull null
            ChaineMorte.depuis(etat, epochMs)?.let { id to it }
        }
    }

    /**
     * The day key uses the device's default time zone. MONTH is zero-based, hence the +1, and
     * Locale.US keeps ASCII digits, so March gives the month "03".
     */
    fun cleJour(epochMs: Long): String {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
        return String.format(
            java.util.Locale.US, "%04d%02d%02d",
            c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
            c.get(java.util.Calendar.DAY_OF_MONTH),
        )
    }

    companion object {
        /** Plafond des chaînes suivies par fournisseur ; les plus anciennes sont écartées. */
        const val MAX_CHAINES = 60

        private val VERROU = Any()
    }
}
