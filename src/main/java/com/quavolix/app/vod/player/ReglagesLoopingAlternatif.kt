/*
 * Supplies playback settings for RegleLoopingAlternatif's NORMAL and SECOURS modes and builds the
 * pieces the SECOURS path needs. pour chooses between normal and secours, and loadControl reuses
 * the secours durations together with a byte target. The two selectors share one FormatVu.
 * selectVideoTrack records the chosen video format, and getDecoderInfos later reads it to fetch a
 * remembered decoder before ordering the candidates. Until a format is recorded, no remembered
 * decoder is favoured.
 */
package com.quavolix.app.vod.player

import androidx.media3.common.Format
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

import android.content.Context
import android.util.Pair

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

import com.quavolix.app.decodeur.DecodeursAppareil
import com.quavolix.app.decodeur.MemoireDecodeur

import androidx.media3.extractor.DefaultExtractorsFactory

object ReglagesLoopingAlternatif {
    /**
     * 500 000 µs is half a second.
     */
    const val RETARD_AFFICHE_MAX_US: Long = 500_000L

    /**
     * Any mode other than SECOURS, NORMAL included, gets the normal settings.
     */
    fun pour(mode: RegleLoopingAlternatif.Mode, allege: Boolean): ReglagesLecture =
        if (mode == RegleLoopingAlternatif.Mode.SECOURS) secours(allege) else normal(allege)

    fun normal(allege: Boolean): ReglagesLecture {
        // Min and max are equal, so the buffer target is fixed: 60 000 ms, or 20 000 ms when
        // allege.
        val tampon = if (allege) 20_000 else 60_000
        return ReglagesLecture(
            mode = RegleLoopingAlternatif.Mode.NORMAL,
            tunnelPermis = true,
            modeExtensionSon = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON,
            sonPcmSeulement = false,
            changementFrequenceEcran = true,
            extracteursTolerants = false,
            tamponMinMs = tampon,
            tamponMaxMs = tampon,
            departMs = 8_000,
            repriseMs = 10_000,
            imagesEnRetardAffichees = false,
            heuresRemisesEnOrdre = false,
        )
    }

    fun secours(allege: Boolean): ReglagesLecture {
        // Secours doubles the normal buffer, start and resume times (120 000, 16 000 and 20 000 ms
        // against 60 000, 8 000 and 10 000). The exception is allege, which keeps 20 000 ms in
        // both modes.
        val tampon = if (allege) 20_000 else 120_000
        return ReglagesLecture(
            mode = RegleLoopingAlternatif.Mode.SECOURS,
            tunnelPermis = false,
            modeExtensionSon = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER,
            sonPcmSeulement = true,
            changementFrequenceEcran = false,
            extracteursTolerants = true,
            tamponMinMs = tampon,
            tamponMaxMs = tampon,
            departMs = 16_000,
            repriseMs = 20_000,
            imagesEnRetardAffichees = true,
            heuresRemisesEnOrdre = true,
        )
    }

    /** Contrôle de chargement bâti sur les durées de [secours] ; en mode allégé, tampon cible fixe de 16 Mo. */
    fun loadControl(allege: Boolean, memoireMax: Long = Runtime.getRuntime().maxMemory()): LoadControl {
        // The durations always come from secours, whatever mode the caller plays in.
        val r = secours(allege)
        val b = DefaultLoadControl.Builder()
        b.setBufferDurationsMs(r.tamponMinMs, r.tamponMaxMs, r.departMs, r.repriseMs)
        // allege gives 16 × 1024 × 1024 = 16 777 216 bytes. Otherwise BufferPolicy.targetBytes
        // decides from memoireMax, which defaults to Runtime.maxMemory().
        val octets = if (allege) 16 * 1024 * 1024 else BufferPolicy.targetBytes(memoireMax)
        b.setTargetBufferBytes(octets)
        b.setPrioritizeTimeOverSizeThresholds(false)
        return b.build()
    }

    /** Fabrique d'extracteurs préréglée. */
    fun extracteurs(): DefaultExtractorsFactory =
        DefaultExtractorsFactory().apply {
            setConstantBitrateSeekingEnabled(true)
            setTsExtractorFlags(9)
            setMp4ExtractorFlags(1)
        }

    class FormatVu {
        @Volatile var format: Format? = null
    }

    /** Mémorise le format de la piste vidéo retenue. */
    class SelecteurPistesSecours(
        context: android.content.Context,
        private val vu: FormatVu,
    ) : DefaultTrackSelector(context) {
        override fun selectVideoTrack(
            mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
            rendererFormatSupports: Array<Array<IntArray>>,
            rendererMixedSupports: IntArray,
            params: DefaultTrackSelector.Parameters,
            selectedAudioLanguage: String?,
        ): Pair<ExoTrackSelection.Definition, Int>? {
            val resultat = super.selectVideoTrack(
                mappedTrackInfo, rendererFormatSupports, rendererMixedSupports, params, selectedAudioLanguage,
            )
            val d = resultat?.first
            // Records the format at the first index of d.tracks. When the result is null or d.tracks is
            // empty, the earlier format stays. The result is returned unchanged.
            if (d != null && d.tracks.isNotEmpty()) vu.format = d.mediaTrackGroup.formats[d.tracks[0]]
            return resultat
        }
    }

    /** Réordonne les décodeurs vidéo (non sécurisés, sans tunnel) selon la règle de secours. */
    class SelecteurDecodeurSecours(
        context: android.content.Context,
        private val vu: FormatVu,
        private val echoues: () -> Set<String>,
        private val titre: () -> String,
        private val serie: () -> String,
        private val saccade: () -> String? = { null },
    ) : MediaCodecSelector {
        private val memoire = MemoireDecodeur(context)

        private fun prefere(mime: String): String? {
            // Returns null when the recorded format's p differs from the queried MIME type, when
            // formatImage gives null, or when memoire has no entry for the current title, series
            // and img.cle.
            val f = vu.format?.takeIf { it.sampleMimeType == mime } ?: return null
            val img = DecodeursAppareil.INSTANCE.formatImage(f) ?: return null
            return memoire.preference(titre(), serie(), img.cle)?.decodeur
        }

        @Throws(MediaCodecUtil.DecoderQueryException::class)
        override fun getDecoderInfos(
            mimeType: String,
            requiresSecureDecoder: Boolean,
            requiresTunnelingDecoder: Boolean,
        ): List<MediaCodecInfo> {
            val liste = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            // Non-video, secure or tunnelling requests get the base list in its original order.
            if (!mimeType.startsWith("video/") || requiresSecureDecoder || requiresTunnelingDecoder) return liste
            val rang = RegleLoopingAlternatif.ordreDecodeurs(
                liste.map { RegleLoopingAlternatif.Decodeur(it.name, it.softwareOnly) },
                echoues(),
                prefere(mimeType),
                saccade(),
            )
            // Names map back to entries by a. Names absent from liste are dropped, and so are
            // entries missing from rang: liste [A, B, C] with rang [C, A, X] gives [C, A].
            return rang.mapNotNull { nom -> liste.firstOrNull { it.name == nom } }
        }
    }
}
