/*
 * Keeps, per stream URL in private shared preferences, a format that failed to play, and decides
 * on later plays whether to refuse it in advance. retenir writes one tab-separated line;
 * encoreNonLisible reads it back, asks the system decoders again for the stored type and profile,
 * and erases the entry once one declares it. Otherwise it logs the refusal and returns true. Every
 * preference, codec or log failure is noted through Erreurs and never thrown.
 */
package com.quavolix.app.decodeur

import android.content.Context
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

/**
 * Les formats retenus comme non lisibles, par flux.
 *
 * Lignes enregistrées telles quelles :
 * `type mime <TAB> profil <TAB> clé <TAB> texte`.
 */
class MemoireFormatNonLisible(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Le format de ce flux est retenu comme non lisible et aucun décodeur ne
     * déclare son profil ; le refus est alors inscrit au journal.
     */
    fun encoreNonLisible(url: String?, role: String): Boolean {
        if (url == null) return false
        // A read failure is noted and handled like a missing entry, so the stream is played rather
        // than refused.
        val brut = runCatching { prefs.getString(url, null) }.onFailure { exception ->
            Erreurs.noter("decodeur", "lire les formats non lisibles", exception)
        }.getOrNull() ?: return false
        // Only the first four fields are read; anything after a further tab is ignored.
        val champs = brut.split('\t')
        // Entrée incomplète : on l'oublie.
        if (champs.size < 4) {
            oublier(url)
            return false
        }
        // An unreadable profile falls back to 16, the same value retenir writes when the format
        // has no profile.
        val profil = champs[1].toIntOrNull() ?: 16
        val mime = champs[0]
        // Erasing the entry means the next call finds nothing and the stream is tried again.
        if (unDecodeurDeclare(mime, profil)) {
            oublier(url)
            return false
        }
        // Le refus est inscrit au journal avant la lecture.
        runCatching {
            // A log failure is only noted: the refusal still stands and true is returned.
            ActivityLog(app).record(
                ActivityLog.Event.LECTURE_DECODEUR,
                RegleFormatNonLisible.INSTANCE.ligne(champs[2], role, champs[3], true),
            )
        }.onFailure { exception ->
            Erreurs.noter("decodeur", "écrire le refus avant lecture", exception)
        }
        return true
    }

    /**
     * Un décodeur du système déclare-t-il ce profil pour ce type ?
     */
    private fun unDecodeurDeclare(mime: String, profil: Int): Boolean {
        return runCatching {
            // Secure and tunneled decoders are not asked for. A decoder with null capabilities
            // counts as not declaring the profile.
            val decodeurs = MediaCodecUtil.getDecoderInfos(mime, false, false)
            decodeurs.isNotEmpty() && decodeurs.any { info ->
                info.capabilities?.profileLevels?.any { it.profile == profil } == true
            }
        }.onFailure { exception ->
            Erreurs.noter("decodeur", "lire les profils des décodeurs", exception)
        }
            // Douteux → pas de promesse d'impossibilité.
            .getOrDefault(true)
    }

    /**
     * Retient le format de ce flux comme non lisible.
     */
    fun retenir(url: String, format: FormatImage) {
        // Overwrites any earlier entry for the same URL; apply writes asynchronously.
        runCatching {
            prefs.edit()
                .putString(
                    url,
                    "${format.mime}\t${format.profil ?: 16}\t${format.cle}\t${format.texte()}",
                )
                .apply()
        }.onFailure { exception ->
            Erreurs.noter("decodeur", "retenir un format non lisible", exception)
        }
    }

    private fun oublier(url: String) {
        runCatching { prefs.edit().remove(url).apply() }.onFailure { exception ->
            Erreurs.noter("decodeur", "oublier un format non lisible", exception)
        }
    }

    private companion object {
        const val PREFS = "quavolix_format_non_lisible"
    }
}
