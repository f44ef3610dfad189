/*
 * Facts about a stream read from its address and its decoder: the stream format guessed from the
 * URL's extension, whether a decoder is a software one (by name, as JournalText guesses), and the
 * address with its path hidden so that no account name or password reaches the diagnostic.
 */
package com.quavolix.app.moteur

import android.net.Uri
import com.quavolix.app.vod.player.JournalText

/** Renseignements sur le flux lu, pour le diagnostic. */
object InfoFlux {
    /** Format du flux d'après l'extension de l'adresse, "?" s'il n'est pas reconnu. */
    fun format(url: String?): String {
        val chemin = url?.let { runCatching { Uri.parse(it).path }.getOrNull() }?.lowercase() ?: return "?"
        return when {
            chemin.endsWith(".m3u8") -> "HLS"
            chemin.endsWith(".mpd") -> "DASH"
            chemin.endsWith(".ts") -> "MPEG-TS"
            chemin.endsWith(".mp4") || chemin.endsWith(".m4v") -> "MP4"
            chemin.endsWith(".mkv") -> "MKV"
            chemin.endsWith(".avi") -> "AVI"
            else -> "?"
        }
    }

    fun estLogiciel(decodeur: String): Boolean = JournalText.decoderKind(decodeur) == "décodeur logiciel"

    /** L'adresse réduite au schéma et à l'hôte : le chemin porte les identifiants du compte. */
    fun masquerUrl(url: String?): String {
        val uri = url?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return "?"
        val hote = uri.host ?: return "?"
        return "${uri.scheme ?: "http"}://$hote/…"
    }
}
