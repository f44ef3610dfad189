/*
 * Watches the presentation times of the frames a video decoder outputs, without altering them, and
 * reports each one to a RegulariteHorodatages. Only the output side is watched: a dequeue with a
 * real index and without end-of-stream or codec-config flags reports the unchanged time to image.
 * Every flush and release calls saut first, so the record can treat the next time as following a
 * break rather than a regular step. The Companion wraps only decoders whose MIME type starts with
 * "video/", and gives all of them the same record.
 */
package com.quavolix.app.vod.player;

import androidx.media3.exoplayer.mediacodec.ForwardingMediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import android.media.MediaCodec;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;

/**
 * Simple décodeur de relève : il décode comme l'original, seulement les heures des images qu'il
 * rend sont reportées au relevé.
 *
 * <p>Le relevé est prévenu d'un saut à chaque vidage et à la libération du décodeur.
 */
public final class HorodatagesDuDecodeur extends ForwardingMediaCodecAdapter {
    public static final Companion Companion = new Companion(null);

    /** Là où les heures rendues sont comptées. */
    private final RegulariteHorodatages releve;

    /**
     * @param decodeurBrut ce qui décode pour de vrai.
     * @param releve où les heures rendues sont comptées.
     */
    public HorodatagesDuDecodeur(MediaCodecAdapter decodeurBrut, RegulariteHorodatages releve) {
        super(decodeurBrut);
        this.releve = releve;
    }

    @Override
    public void flush() {
        // Called before the underlying flush, so the break is recorded before any post-seek frame
        // can be dequeued.
        releve.saut();
        super.flush();
    }

    @Override
    public void release() {
        releve.saut();
        super.release();
    }

    /**
     * Chaque image rendue, hors fin de flux et configuration du codec, est reportée au relevé.
     */
    @Override
    public int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo) {
        final MediaCodec.BufferInfo info = bufferInfo;
        info.getClass();
        final int index = super.dequeueOutputBufferIndex(info);
        // A negative index is a status code with no frame, and config and end-of-stream buffers
        // carry no displayable time.
        if (index >= 0 && (info.flags & (MediaCodec.BUFFER_FLAG_END_OF_STREAM
                | MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) == 0) {
            releve.image(info.presentationTimeUs);
        }
        return index;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Enveloppe les décodeurs vidéo ; les autres sont rendus tels quels.
         */
        public static MediaCodecAdapter creer(MediaCodecAdapter.Factory decodeur, RegulariteHorodatages releve,
                                         MediaCodecAdapter.Configuration format) throws IOException {
            final MediaCodecAdapter.Configuration entree = format;
            entree.getClass();
            final MediaCodecAdapter decodeurBrut = decodeur.createAdapter(entree);
            decodeurBrut.getClass();
            final String mime = entree.format.sampleMimeType;
            final boolean video = mime != null && StringUtils.startsWith(mime,
                    "video/", false);
            // Adapters that are not video, or have a null MIME type, are returned as created and
            // never report to the record.
            return video ? new HorodatagesDuDecodeur(decodeurBrut, releve) : decodeurBrut;
        }

        /**
         * Fabrique qui enveloppe chaque décodeur vidéo créé par {@code base}.
         */
        public final MediaCodecAdapter.Factory fabrique(MediaCodecAdapter.Factory base,
                                                  RegulariteHorodatages releve) {
            final MediaCodecAdapter.Factory base2 = base;
            base2.getClass();
            final RegulariteHorodatages releve2 = releve;
            releve2.getClass();
            return new MediaCodecAdapter.Factory() {
                @Override
                public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration fmt) throws IOException {
                    final MediaCodecAdapter.Configuration fmt2 = fmt;
                    fmt2.getClass();
                    // Every adapter created through this factory goes through creer with the same
                    // releve.
                    return creer(base, releve2, fmt2);
                }
            };
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
