/*
 * Routes every video frame's presentation time through a shared RemiseEnOrdre. Each queued input
 * buffer hands its declared time to entree, and each dequeued output frame has its time
 * overwritten with what sortie returns. Buffers flagged end-of-stream or codec-config are skipped
 * on both sides, so declared and rendered times stay paired. Flush and release empty the
 * RemiseEnOrdre before delegating, so times from before a seek or from a released codec never
 * reach later frames. The Companion factory wraps only decoders whose MIME type starts with
 * "video/", and every decoder it wraps shares the same RemiseEnOrdre.
 */
package com.quavolix.app.vod.player;

import androidx.media3.decoder.CryptoInfo;
import androidx.media3.exoplayer.mediacodec.ForwardingMediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import android.media.MediaCodec;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;

/**
 * Décodeur vidéo dont les heures de présentation passent par une {@link RemiseEnOrdre} : chaque
 * heure déclarée à l'entrée lui est confiée, et chaque image rendue reçoit l'heure qu'elle en tire.
 *
 * <p>La remise en ordre est vidée à chaque vidage et à la libération du décodeur.
 */
public final class HeuresDuDecodeur extends ForwardingMediaCodecAdapter {
    public static final Companion Companion = new Companion(null);

    /** Passage obligé des heures déclarées et des heures rendues. */
    private final RemiseEnOrdre remise;

    /**
     * @param decodeurBrut ce qui décode pour de vrai.
     * @param remise passage obligé des heures déclarées et des heures rendues.
     */
    public HeuresDuDecodeur(MediaCodecAdapter decodeurBrut, RemiseEnOrdre remise) {
        super(decodeurBrut);
        this.remise = remise;
    }

    @Override
    public void flush() {
        // Emptied before the underlying flush, so no time queued before the seek is handed to a
        // frame decoded after it.
        remise.vider();
        super.flush();
    }

    @Override
    public void release() {
        remise.vider();
        super.release();
    }

    /**
     * Une image rendue reçoit l'heure que lui donne la remise en ordre.
     */
    @Override
    public int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo) {
        final MediaCodec.BufferInfo info = bufferInfo;
        // A null BufferInfo fails here with NullPointerException, before the codec is touched.
        info.getClass();
        final int index = super.dequeueOutputBufferIndex(info);
        // A negative index is a status code rather than a frame, so its BufferInfo is left as it
        // is.
        if (index >= 0 && imageNormale(info.flags)) {
            info.presentationTimeUs = remise.sortie(info.presentationTimeUs);
        }
        return index;
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size,
                                 long presentationTimeUs, int flags) {
        // Uses the same flag filter as the output side, so an end-of-stream or config buffer never
        // adds a time that no rendered frame would take.
        if (imageNormale(flags)) {
            remise.entree(presentationTimeUs);
        }
        super.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, CryptoInfo info,
                                       long presentationTimeUs, int flags) {
        info.getClass();
        // Secure buffers follow the same rule as plain ones, so encrypted content keeps its times
        // paired too.
        if (imageNormale(flags)) {
            remise.entree(presentationTimeUs);
        }
        super.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
    }

    /** Ni fin de flux, ni données de configuration du codec. */
    private static boolean imageNormale(int flags) {
        return (flags & (MediaCodec.BUFFER_FLAG_END_OF_STREAM
                | MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) == 0;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Enveloppe les décodeurs vidéo ; les autres sont rendus tels quels.
         */
        public static MediaCodecAdapter creer(MediaCodecAdapter.Factory decodeur, RemiseEnOrdre remise,
                                         MediaCodecAdapter.Configuration format) throws IOException {
            final MediaCodecAdapter.Configuration entree = format;
            entree.getClass();
            final MediaCodecAdapter decodeurBrut = decodeur.createAdapter(entree);
            decodeurBrut.getClass();
            final String mime = entree.format.sampleMimeType;
            // A null MIME type counts as not video, so tracks without one keep the raw adapter.
            final boolean video = mime != null && StringUtils.startsWith(mime,
                    "video/", false);
            return video ? new HeuresDuDecodeur(decodeurBrut, remise) : decodeurBrut;
        }

        /**
         * Fabrique qui enveloppe chaque décodeur vidéo créé par {@code base}.
         */
        public final MediaCodecAdapter.Factory fabrique(MediaCodecAdapter.Factory base, RemiseEnOrdre remise) {
            final MediaCodecAdapter.Factory base2 = base;
            base2.getClass();
            final RemiseEnOrdre remise2 = remise;
            remise2.getClass();
            return new MediaCodecAdapter.Factory() {
                @Override
                public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration fmt) throws IOException {
                    final MediaCodecAdapter.Configuration fmt2 = fmt;
                    fmt2.getClass();
                    // Every decoder made through this factory goes through creer with the same
                    // remise.
                    return creer(base, remise2, fmt2);
                }
            };
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
