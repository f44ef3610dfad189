/*
 * Keeps per-profile custom channel names as a JSON object mapping stream id to name, stored under
 * one preferences key built by cle. renommer reads the current map through lire, applies the
 * change with avec, and writes the map back, removing the key once the map is empty, before
 * scheduling a backup. lire decodes through decoder and keeps the last result in memoire. It
 * reuses that result only while both the profile key and the stored string are unchanged. Every
 * name passes through nomValide, on write and again on decode.
 */
package com.quavolix.app.tv

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.profils.Profils
import org.json.JSONException
import org.json.JSONObject
import java.util.TreeMap

/**
 * Stockage local des noms personnalisés de chaînes pour un profil.
 *
 * La structure est un simple `Map<streamId, customName>`, persistée en JSON
 * dans les préférences de l'organisation TV.
 */
object NomsChoisis {
    const val FICHIER = "quavolix_tv_organization"
    /**
     * The cap applies after whitespace is collapsed.
     */
    private const val LONGUEUR_MAX = 80

    /**
     * Cache borné à un seul couple profil/valeur brute : il n'est réutilisé
     * que si la valeur lue dans les préférences n'a pas changé.
     */
    @Volatile
    private var memoire: Triple<String, String, Map<String, String>>? = null

    private fun prefs(context: Context): SharedPreferences =
        Profils.prefs(context.applicationContext, FICHIER)

    fun cle(key: String) = key + "|channelnames"

    /**
     * Renomme une chaîne avec normalisation minimale du nom fourni. Un nom vide
     * (après trim et collapse des espaces) supprime le renommage et rétablit le
     * nom d'origine. Une sauvegarde est ensuite planifiée.
     */
    fun renommer(context: Context, key: String, streamId: String, customName: String) {
        val map = avec(lire(context, key), streamId, customName)
        val editor = prefs(context).edit()
        // Removing the key rather than storing an empty object lets lire return on its
        // empty-string check without decoding.
        if (map.isEmpty()) editor.remove(cle(key)) else editor.putString(cle(key), encoder(map))
        editor.apply()
        BackupCoordinator.schedule(context.applicationContext)
    }

    /**
     * Renvoie la carte des renommages pour ce profil, vide si la clé est
     * absente. Le résultat décodé est mis en cache tant que la valeur brute
     * stockée reste identique.
     */
    @Suppress("UNCHECKED_CAST")
    fun lire(context: Context, key: String): Map<String, String> {
        val raw = prefs(context).getString(cle(key), null).orEmpty()
        if (raw.isEmpty()) return emptyMap()
        // A hit needs the same profile key and the identical stored string, so any write that
        // changes the stored text forces a fresh decode.
        memoire?.takeIf { it.first == key && it.second == raw }?.let { return it.third }

        val decoded = decoder(raw)
        // Only one entry is kept, so reading another profile replaces it.
        memoire = Triple(key, raw, decoded)
        return decoded
    }

    fun decoder(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = mutableMapOf<String, String>()
        return try {
            val o = JSONObject(raw)
            val it = o.keys()
            while (it.hasNext()) {
                val id = it.next()
                // Stored names are checked again here: blank values are dropped and over-long ones
                // are cut.
                val name = nomValide(o.optString(id, ""))
                if (name != null) out[id] = name
            }
            out
        } catch (_: JSONException) { emptyMap() }
    }

    /**
     * Signature stable des renommages (hachage hexadécimal des paires triées).
     * Un vide = aucun renommage en cours.
     */
    fun signature(map: Map<String, String>): String {
        if (map.isEmpty()) return ""
        // Sorting by key makes the result independent of map order. For example, {b=Y, a=X} joins
        // to "a=X|b=Y" before hashing, and the hash is printed in hex, where a negative hash keeps
        // its minus sign.
        return map.entries
            .sortedBy { it.key }
            .joinToString("|") { "${it.key}=${it.value}" }
            .hashCode()
            .toString(16)
    }

    /** Identifiants dont le nom choisi satisfait [matches], au plus [max]. */
    fun idsQuiCorrespondent(data: Map<String, String>, max: Int = 300, matches: (String) -> Boolean): List<String> =
        data.entries
            .asSequence()
            .filter { matches(it.value) }
            .map { it.key }
            .take(max)
            .toList()

    fun avec(map: Map<String, String>, streamId: String, customName: String): Map<String, String> {
        val name = nomValide(customName)
        // A name that is blank after normalisation deletes the entry instead of being stored.
        return if (name == null) {
            val out = map.toMutableMap()
            out.remove(streamId)
            out.toMap()
        } else {
            // An empty input yields a single-entry map. Otherwise a copy is modified, so the
            // caller's map, which may be the one cached by lire, is never mutated.
            if (map.isEmpty()) mapOf(streamId to name) else map.toMutableMap().apply { put(streamId, name) }
        }
    }

    fun nomValide(customName: String): String? {
        val cut = customName.replace("\\s+".toRegex(), " ").trim()
        // The cut text is trimmed again because a cut at 80 characters can end on a space. For
        // example, "  Ma   Chaîne " becomes "Ma Chaîne".
        val name = cut.take(LONGUEUR_MAX).trim()
        return name.takeIf { it.isNotEmpty() }
    }

    fun encoder(map: Map<String, String>): String {
        val o = JSONObject()
        // TreeMap orders the ids, so equal maps always encode to the same string.
        for ((id, name) in TreeMap(map)) o.put(id, name)
        return o.toString()
    }
}
