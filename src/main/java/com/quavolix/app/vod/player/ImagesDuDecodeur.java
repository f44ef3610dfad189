/*
 * Reports, through two callbacks, the presentation time of every buffer a video decoder is fed,
 * and each flush or release. It looks at input only and applies no flag filter, so end-of-stream
 * and codec-config buffers are reported too. Both callbacks run synchronously before the call is
 * delegated, on the thread that drives the codec. The factory wraps only adapters whose MIME type
 * starts with "video/"; others are returned untouched.
 */
package com.quavolix.app.vod.player;

import androidx.media3.exoplayer.mediacodec.ForwardingMediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;

/**
 * Décodeur vidéo qui signale l'heure de chaque tampon confié au décodeur, ainsi que chaque vidage
 * et la libération.
 */
public final class ImagesDuDecodeur extends ForwardingMediaCodecAdapter {
    public static final Companion Companion = new Companion(null);

    /** Reçoit l'heure de chaque tampon confié au décodeur. */
    private final Function1 surImage;

    /** Prévenu à chaque vidage et à la libération. */
    private final Function0 surVidage;

    public ImagesDuDecodeur(MediaCodecAdapter decodeurBrut, Function1 surImage,
                            Function0 surVidage) {
        super(decodeurBrut);
        this.surImage = surImage;
        this.surVidage = surVidage;
    }

    @Override
    public void flush() {
        // Runs before the underlying flush, so a listener can drop state tied to the old input
        // before new buffers arrive.
        surVidage.invoke();
        super.flush();
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size,
                                 long presentationTimeUs, int flags) {
        final long heureTete = presentationTimeUs;
        // Invoked for every queued buffer, whatever its flags.
        surImage.invoke(heureTete);
        super.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public void release() {
        surVidage.invoke();
        super.release();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Fabrique qui enveloppe chaque décodeur vidéo créé par {@code base} ; les autres sont
         * rendus tels quels.
         */
        public final MediaCodecAdapter.Factory fabrique(MediaCodecAdapter.Factory base, final Function1 surImage,
                                                  final Function0 surVidage) {
            final MediaCodecAdapter.Factory base2 = base;
            // A null factory or callback fails here with NullPointerException, not later when a
            // decoder is created.
            base2.getClass();
            final Function1 surImage2 = surImage;
            surImage2.getClass();
            final Function0 surVidage2 = surVidage;
            surVidage2.getClass();
            return new MediaCodecAdapter.Factory() {
                @Override
                public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration fmt) throws IOException {
                    final MediaCodecAdapter.Configuration fmt2 = fmt;
                    fmt2.getClass();
                    final MediaCodecAdapter decodeurBrut = base.createAdapter(fmt2);
                    decodeurBrut.getClass();
                    final String mime = fmt2.format.sampleMimeType;
                    final boolean video = mime != null && StringUtils.startsWith(mime,
                            "video/", false);
                    // A null MIME type is treated as not video.
                    return video ? new ImagesDuDecodeur(
                            decodeurBrut, surImage2, surVidage2) : decodeurBrut;
                }
            };
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
