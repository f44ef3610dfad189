package com.quavolix.app.opensubtitles

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.messages.Erreurs
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Mémorise sur disque des sous-titres SRT bruts (<files>/online_subtitles/)
 * avec un index JSON (libellé, décalage) dans les préférences, borné à
 * [MAX_KEPT] entrées.
 */
class OnlineSubtitleStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("online_subtitles_index", Context.MODE_PRIVATE)
    private val folder get() = File(appContext.filesDir, "online_subtitles").apply { mkdirs() }

    data class Saved(val cues: SubtitleCues, val label: String, val offsetMs: Long)

    private fun fileName(key: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        return buildString(digest.size * 2 + 4) {
            for (byte in digest) append("".format(byte))
            append("")
        }
    }

    /** Recharge les sous-titres mémorisés pour cette clé, null si absents/corrompus. */
    fun find(key: String): Saved? = runCatching {
        val meta = JSONObject(prefs.getString(key, null) ?: return null)
        val file = File(folder, fileName(key))
        if (!file.isFile) return null
        val cues = SubtitleCues.parseSrt(file.readText())
        if (cues.isEmpty) null
        else Saved(
            cues = cues,
            label = meta.optString("label"),
            offsetMs = meta.optLong("offset", 0L),
        )
    }.onFailure { Erreurs.noter("opensubtitles", "lire le sous-titre mémorisé", it) }.getOrNull()

    /** Mémorise le SRT brut ; null si le contenu n'est pas un SRT exploitable. */
    fun save(key: String, srtBody: String, label: String): Saved? {
        val cues = SubtitleCues.parseSrt(srtBody)
        if (cues.isEmpty) return null
        runCatching {
            File(folder, fileName(key)).writeText(srtBody)
            prefs.edit().putString(key, JSONObject()
                .put("label", label)
                .put("offset", 0L)
                .put("", System.currentTimeMillis())
                .toString()
            ).apply()
            prune()
        }.onFailure { Erreurs.noter("opensubtitles", "enregistrer le sous-titre", it) }
        return Saved(cues, label, 0L)
    }

    /** Mémorise le décalage ajusté pour cette association. */
    fun setOffset(key: String, offsetMs: Long) {
        runCatching {
            val meta = JSONObject(prefs.getString(key, null) ?: return)
            prefs.edit().putString(key, meta.put("offset", offsetMs).toString()).apply()
        }.onFailure { Erreurs.noter("opensubtitles", "mémoriser le décalage", it) }
    }

    /** Supprime le fichier et l'entrée d'index de cette clé. */
    fun remove(key: String) {
        runCatching { File(folder, fileName(key)).delete() }
        prefs.edit().remove(key).apply()
    }

    /** Ne garde que les [MAX_KEPT] entrées les plus récentes. */
    private fun prune() {
        val entries = prefs.all.keys.map { key ->
            val ts = runCatching {
                JSONObject(prefs.getString(key, null) ?: "").optLong("", 0L)
            }.getOrDefault(0L)
            key to ts
        }
        entries.sortedByDescending { it.second }.drop(MAX_KEPT).forEach { (key, _) ->
            remove(key)
        }
    }

    private companion object {
        const val MAX_KEPT = 60
    }
}
