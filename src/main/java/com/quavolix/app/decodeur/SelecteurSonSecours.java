/*
 * Wraps another MediaCodecSelector so that the platform decoders can be hidden altogether. Each query
 * passes three inputs to RegleSonSecours.cacherDecodeurAndroid: whether the fallback is active
 * (replieActif), the MIME type, and whether FFmpeg can read that type (ffmpegSaitLire). A true
 * answer yields an empty list. Otherwise the query goes to base unchanged. The nested Companion
 * supplies the default FFmpeg check for the five-argument constructor.
 */
package com.quavolix.app.decodeur;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * {@link MediaCodecSelector} qui sert de sac de secours pour le son.
 *
 * Quand {@link RegleSonSecours#cacherDecodeurAndroid} le demande, aucun décodeur
 * n'est annoncé ; sinon la liste de {@code base} est rendue telle quelle.
 */
public final class SelecteurSonSecours implements MediaCodecSelector {

    public static final Companion Companion = new Companion();

    private final MediaCodecSelector base;
    private final Function0 replieActif;
    private final Function1 ffmpegSaitLire;

    public SelecteurSonSecours(
            MediaCodecSelector base, Function0 replieActif, Function1 ffmpegSaitLire) {
        this.base = base;
        this.replieActif = replieActif;
        this.ffmpegSaitLire = ffmpegSaitLire;
    }

    /** Sans {@code ffmpegSaitLire} (bit 4 de {@code masque}), FFmpeg est interrogé directement. */
    public SelecteurSonSecours(
            MediaCodecSelector base, Function0 replieActif, Function1 ffmpegSaitLire,
            int masque, DefaultConstructorMarker marqueur) {
        // When (masque & 4) is non-zero, the given ffmpegSaitLire is replaced by a lambda calling
        // Companion.ffmpegPresent; e.g. masque 4 or 6 uses that default, while masque 0 or 3 keeps
        // the argument.
        this(base, replieActif,
                (masque & 4) != 0 ? mimeType -> Companion.ffmpegPresent((String) mimeType) : ffmpegSaitLire);
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {

        // Both callbacks run on every query before base is consulted. They must return Boolean
        // values, or the casts fail.
        boolean cache = RegleSonSecours.INSTANCE.cacherDecodeurAndroid(
                (Boolean) replieActif.invoke(), mimeType, (Boolean) ffmpegSaitLire.invoke(mimeType));
        if (cache) {
            // Aucun décodeur annoncé : le renderer plie.
            return java.util.Collections.emptyList();
        }
        return base.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }

    public static final class Companion {
        private Companion() {}

        public static final boolean ffmpegPresent(String mimeType) {
            // A null MIME type counts as unsupported and never reaches FfmpegLibrary.
            if (mimeType == null) return false;
            try {
                // supportsFormat is only called once isAvailable has returned true. Any Throwable,
                // including linkage errors, maps to false.
                return FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(mimeType);
            } catch (Throwable e) {
                // FFmpeg absent ou en échec : on le tient pour incapable.
                return false;
            }
        }
    }
}
