/*
 * The players' renderers factory. It carries the sound choices that the audio sink reads (decode
 * here, PCM only, the stereo processor used in tunnel mode) and, in its companion, what is known of
 * audio formats: which ones can be sent as-is to an amplifier, which ones the box decodes, which
 * ones FFmpeg takes over, and the temporary flags set while a fallback (FFmpeg sound, software
 * picture) is being tried.
 */
package com.quavolix.app.equalizer

import android.content.Context
import android.media.MediaCodecList
import androidx.media3.exoplayer.DefaultRenderersFactory
import java.util.Locale

class EqualizerRenderersFactory(
    context: Context,
    /** Le son est décodé par la box plutôt qu'envoyé tel quel à l'ampli. */
    @JvmField val sonDecode: Boolean,
    /** Tout son est décodé en PCM, même avec un ampli. */
    @JvmField val sonPcmSeulement: Boolean,
    /** Le traitement stéréo branché en mode tunnel, s'il y en a un. */
    @JvmField val stereoPourTunnel: StereoPourTunnel?,
) : DefaultRenderersFactory(context) {
    companion object {
        /** Formats que FFmpeg décode quand la box ne le sait pas. */
        @JvmField
        val FFMPEG_DECODE: Set<String> = setOf(
            "audio/ac3", "audio/eac3", "audio/eac3-joc", "audio/vnd.dts", "audio/vnd.dts.hd", "audio/true-hd",
        )

        /** Formats que l'ampli peut recevoir tels quels. */
        private val PASSTHROUGH = setOf(
            "audio/ac3", "audio/eac3", "audio/eac3-joc", "audio/ac4", "audio/vnd.dts", "audio/vnd.dts.hd",
            "audio/vnd.dts.uhd;profile=p2", "audio/true-hd",
        )

        /** Vrai pendant l'essai du son par FFmpeg. */
        @Volatile
        var sonFfmpeg = false
            private set

        /** Vrai pendant l'essai de l'image en décodage logiciel. */
        @Volatile
        var imageLogicielleTemporaire = false

        fun setSonFfmpegTemporaire(actif: Boolean) {
            sonFfmpeg = actif
        }

        fun isPassthroughFormat(mimeType: String?): Boolean =
            mimeType != null && mimeType.lowercase(Locale.ROOT) in PASSTHROUGH

        /** Vrai si un décodeur de la box accepte ce format. */
        fun canDecode(mimeType: String?): Boolean {
            if (mimeType == null) return false
            return runCatching {
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                    !info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
                }
            }.getOrDefault(false)
        }
    }
}
