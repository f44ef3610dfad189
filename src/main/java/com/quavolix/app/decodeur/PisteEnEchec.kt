/*
 * Finds whether a Media3 playback error is a decoder failure on the sound or the image track, and
 * names that decoder. de keeps only decoder error codes raised by a renderer whose format has an
 * audio/ or video/ type. It takes the name from the cause chain through nomDuDecodeur, or else
 * from the name the caller passes for that track. ligne turns the result into one trace line.
 */
package com.quavolix.app.decodeur

import androidx.media3.common.PlaybackException
import androidx.media3.decoder.ffmpeg.FfmpegDecoderException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException

/**
 * Repère la piste (son ou image) dont le décodeur a échoué, et le nom de ce
 * décodeur quand on le connaît.
 */
object PisteEnEchec {

    class Echec(val piste: Piste, val decodeur: String?) {
        /**
         * An unknown decoder gives, for example, "image : ?".
         */
        fun texte(): String = "${piste.texte} : ${decodeur ?: "?"}"
    }

    enum class Piste(val texte: String) {
        SON("son"),
        IMAGE("image"),
    }

    fun de(
        exception: PlaybackException,
        decodeurAudio: String? = null,
        decodeurVideo: String? = null,
    ): Echec? {
        // Codes from DECODER_INIT_FAILED up to, but not including, DECODING_RESOURCES_RECLAIMED
        // count; any other code gives null.
        if (exception.errorCode !in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED until
                PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED) return null

        // A non-renderer error, or a missing format or type, gives null.
        val piste = (exception as? ExoPlaybackException)
            ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
            ?.rendererFormat?.sampleMimeType
            ?.let { mime ->
                when {
                    mime.startsWith("audio/") -> Piste.SON
                    mime.startsWith("video/") -> Piste.IMAGE
                    else -> return null
                }
            } ?: return null

        // Le nom lu sur la chaîne des causes, à défaut celui connu de l'appelant.
        val decodeur = nomDuDecodeur(exception)
            ?: if (piste == Piste.SON) decodeurAudio else decodeurVideo
        return Echec(piste, decodeur)
    }

    /** Une ligne lisible dans la trace, vide quand il n'y a rien à dire. */
    fun ligne(e: PlaybackException, decodeurAudio: String?, decodeurVideo: String?): String {
        val echec = de(e, decodeurAudio, decodeurVideo) ?: return ""
        // Ends with a newline so it can be joined straight to other trace lines; no failure gives
        // "".
        return "Piste en échec : ${echec.texte()}\n"
    }

    /**
     * Walks the exception and at most seven causes, keeping the first name found: the codec name
     * of a MediaCodec error if its codecInfo is known, or "ffmpeg".
     */
    fun nomDuDecodeur(exception: Throwable): String? = generateSequence(exception) { it.cause }
        .take(8)
        .firstNotNullOfOrNull { cause ->
            when (cause) {
                is MediaCodecDecoderException -> cause.codecInfo?.name
                is DecoderInitializationException -> cause.codecInfo?.name
                is FfmpegDecoderException -> "ffmpeg"
                else -> null
            }
        }
}
