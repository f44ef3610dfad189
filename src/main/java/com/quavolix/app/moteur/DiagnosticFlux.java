/*
 * Collects playback diagnostics from player callbacks and turns them into text. Decoder callbacks
 * store the current video and audio decoder names, and the dropped-frame and codec-error callbacks
 * add to counters; the video-enabled and position-jump callbacks set where the frame rate measure
 * starts; every other callback is empty. lignes builds a list of translated lines for a
 * detail view. texte first refreshes the jump record through releverSauts, then joins a one-line
 * summary with the jump report. Both read formats from the player cast to ExoPlayerImpl, so they need
 * that implementation, and raz clears every stored value, including the jump record.
 */
package com.quavolix.app.moteur;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.equalizer.EqualizerRenderersFactory;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.playback.RelevesSauts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ThemeColors;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;
import unnamed.EqualsUtil;

/**
 *  Diagnostic du flux. Textes via Tr. */
public final class DiagnosticFlux implements AnalyticsListener {

    /**
     * Shared instance of the stateless helpers that describe video formats, codec names and audio
     * tracks for both lignes and texte.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Name of the video decoder last initialized, or null before any initialization, after its
     * release or after raz; volatile, so a read on any thread sees the last callback write.
     */
    private volatile @Nullable String decodeurVideo;

    /**
     * Audio counterpart of decodeurVideo; lignes also uses its null state to tell passthrough
     * output apart from local decoding.
     */
    private volatile @Nullable String decodeurAudio;

    /**
     * Running total of dropped video frames since the last raz; each callback adds its own count.
     */
    private volatile long imagesPerdues;

    /**
     * Combined count of video and audio codec errors since the last raz, one per error callback.
     */
    private volatile int erreursCodec;

    /**
     * Jump record, created once and never replaced; only its contents change, through
     * releverSauts, raz and setIps in texte.
     */
    private final @NonNull RelevesSauts sauts = new RelevesSauts();

    /**
     * Counters of the video decoder last enabled, and its image count and position when it was
     * enabled or the position last jumped: texte measures the frame rate from there.
     */
    private volatile @Nullable DecoderCounters compteursVideo;
    private volatile long imagesDepart;
    private volatile long positionDepartMs;

    public final @Nullable String getDecodeurAudio() {
        return this.decodeurAudio;
    }

    public final @Nullable String getDecodeurVideo() {
        return this.decodeurVideo;
    }

    /**
     * Returns the field itself, so callers work on the same object that texte and raz use.
     */
    public final @NonNull RelevesSauts getSauts() {
        return this.sauts;
    }

    /**
     *  Les lignes du diagnostic, traduites via Tr. */
    public final @NonNull List<String> lignes(@NonNull ExoPlayer player,
                                              @NonNull String moteur,
                                              @Nullable String url,
                                              @NonNull List<String> etatLecteur) {
        // Lines come in a fixed order: engine, format, video, video decoder, then the two audio
        // lines only when an audio format is known, the counters, the caller's etatLecteur lines,
        // and the masked source last.
        ArrayList<String> ls = new ArrayList<>();
        Tr t = Tr.INSTANCE;
        ls.add(t.f("Moteur : %1$s", moteur));
        InfoFlux info = InfoFlux.INSTANCE;
        // info.format receives the raw URL, which may be null, while only the last line shows the
        // masked form.
        ls.add(t.f("Format : %1$s", info.format(url)));
        // The cast throws ClassCastException for any ExoPlayer that is not a ExoPlayerImpl;
        // verifyApplicationThread is called before each format field is read.
        ExoPlayerImpl impl = (ExoPlayerImpl) player;
        impl.verifyApplicationThread();
        Format video = impl.videoFormat;
        ls.add(t.f("Vidéo : %1$s",
                video != null ? Companion.descriptionVideo(video) : "?"));
        // The volatile field is read once into a local, so the null test and the use see the same
        // value even if a callback changes it in between.
        String decV = this.decodeurVideo;
        // A known decoder name is labelled software or hardware according to InfoFlux.estLogiciel;
        // with no name the line shows ?.
        ls.add(t.f("Décodeur vidéo : %1$s",
                decV != null ? ThemeColors.concat(decV, " · ", t.t(info.estLogiciel(decV) ? "logiciel" : "matériel")) : "?"));
        impl.verifyApplicationThread();
        Format audio = impl.audioFormat;
        if (audio != null) {
            // The channel part and the rate part are empty strings when the value is zero or less,
            // so an unknown count or rate adds nothing to the line.
            String genre = audio.channelCount > 0 ? ThemeColors.concat(" · ", audio.channelCount, " ch") : "";
            // Floating division keeps the fraction: 48000 gives " · 48.0 kHz" and 44100 gives " ·
            // 44.1 kHz".
            String hz = audio.sampleRate > 0 ? " · " + (audio.sampleRate / 1000.0) + " kHz" : "";
            ls.add(t.f("Audio : %1$s%2$s%3$s",
                    LibellesPistes.INSTANCE.codecAudio(audio.sampleMimeType), genre, hz));
            // With no audio decoder name and a passthrough MIME, the stream is reported as sent as
            // is. Every other case reads as decoded here, with ? when the name is null, for
            // example a non-passthrough format whose decoder has not been initialized yet.
            String sortie = (this.decodeurAudio == null
                    && EqualizerRenderersFactory.Companion.isPassthroughFormat(audio.sampleMimeType))
                    ? t.t("envoyé tel quel (la TV ou le récepteur décode)")
                    : t.f("décodé ici (%1$s)",
                    this.decodeurAudio != null ? this.decodeurAudio : "?");
            ls.add(t.f("Sortie audio : %1$s", sortie));
        }
        ls.add(t.f("Images perdues : %1$d · erreurs de décodage : %2$d",
                this.imagesPerdues, this.erreursCodec));
        // The caller's player-state lines are inserted after the counters and before the source
        // line, in their given order.
        CollectionUtils.addAll(ls, etatLecteur);
        ls.add(t.f("Source : %1$s", info.masquerUrl(url)));
        return ls;
    }

    @Override
    public void onVideoDecoderInitialized(final AnalyticsListener.EventTime eventTime,
                                          final String decoderName,
                                          final long initializedTimestampMs,
                                          final long initializationDurationMs) {
        // getClass() on each reference argument throws NullPointerException for null before the
        // field is touched.
        eventTime.getClass();
        decoderName.getClass();
        // Only this four-argument callback records the name; the deprecated three-argument
        // overload further down is empty.
        this.decodeurVideo = decoderName;
    }

    @Override
    public void onAudioDecoderInitialized(final AnalyticsListener.EventTime eventTime,
                                          final String decoderName,
                                          final long initializedTimestampMs,
                                          final long initializationDurationMs) {
        eventTime.getClass();
        decoderName.getClass();
        this.decodeurAudio = decoderName;
    }

    @Override
    public void onRenderedFirstFrame(final AnalyticsListener.EventTime eventTime,
                                     final Object output,
                                     final long renderTimeMs) {
    }

    @Override
    public void onVideoDecoderReleased(final AnalyticsListener.EventTime eventTime,
                                       final String decoderName) {
        eventTime.getClass();
        decoderName.getClass();
        // The name is cleared only when the released decoder is the recorded one. If a new decoder
        // was initialized before the old one's release arrives, the new name survives.
        if (EqualsUtil.areEqual(this.decodeurVideo, decoderName)) {
            this.decodeurVideo = null;
        }
    }

    @Override
    public void onAudioDecoderReleased(final AnalyticsListener.EventTime eventTime,
                                       final String decoderName) {
        eventTime.getClass();
        decoderName.getClass();
        // Same rule as for video: a release for another name leaves decodeurAudio unchanged.
        if (EqualsUtil.areEqual(this.decodeurAudio, decoderName)) {
            this.decodeurAudio = null;
        }
    }

    @Override
    public void onDroppedVideoFrames(final AnalyticsListener.EventTime eventTime,
                                     final int droppedFrameCount,
                                     final long elapsedMs) {
        eventTime.getClass();
        // Counts accumulate across callbacks: reports of 3 and then 5 frames leave imagesPerdues
        // at 8 until raz.
        this.imagesPerdues += (long) droppedFrameCount;
    }

    @Override
    public void onVideoCodecError(final AnalyticsListener.EventTime eventTime, final Exception cause) {
        eventTime.getClass();
        cause.getClass();
        this.erreursCodec += 1;
    }

    @Override
    public void onAudioCodecError(final AnalyticsListener.EventTime eventTime, final Exception cause) {
        eventTime.getClass();
        cause.getClass();
        // Video and audio codec errors share one counter, so neither text can tell which decoder
        // failed.
        this.erreursCodec += 1;
    }

    /**
     *  Remet les relevés à zéro. */
    public final void raz() {
        // Clears the decoder names and counters and also empties the jump record, so the next
        // texte starts from nothing.
        this.decodeurVideo = null;
        this.decodeurAudio = null;
        this.imagesPerdues = 0L;
        this.erreursCodec = 0;
        this.sauts.raz();
    }

    /**
     *  Relève les sauts à cet instant. */
    public final void releverSauts(@NonNull ExoPlayer player) {
        // Delegates to RelevesSauts.Companion.relever with this instance's record and the player;
        // texte calls it first so that its report is current.
        RelevesSauts.Companion.relever(this.sauts, player);
    }

    /**
     *  Texte du diagnostic : les infos sur une ligne, puis les sauts relevés. */
    public final @NonNull String texte(@NonNull ExoPlayer player,
                                       @NonNull String voulue) {
        // A fresh jump reading is taken before anything else, so the report appended at the end
        // reflects this moment.
        releverSauts(player);
        List<String> ls = new ArrayList<>();
        ExoPlayerImpl impl = (ExoPlayerImpl) player;
        impl.verifyApplicationThread();
        Format video = impl.videoFormat;
        // Unlike lignes, these labels are fixed French strings that do not pass through Tr, and
        // the audio decoder part is added only when a name is known.
        ls.add(video != null ? "vidéo : " + Companion.descriptionVideo(video)
                : "vidéo : inconnue");
        ls.add("décodeur vidéo : " + (this.decodeurVideo != null
                ? this.decodeurVideo : "?"));
        ls.add("images perdues : " + this.imagesPerdues);
        ls.add("erreurs de décodage : " + this.erreursCodec);
        RelevesSauts.Companion companion = RelevesSauts.Companion;
        // interfaceAffichee takes neither the player nor this record, so its value is the same for
        // every instance.
        ls.add("interface : " + companion.interfaceAffichee());
        // voulue is shown exactly as given, next to the listed audio tracks, where the selected
        // one carries ✓.
        ls.add("pistes audio (voulue : " + voulue + ") : "
                + Companion.pistesAudio(player));
        if (this.decodeurAudio != null) {
            ls.add("décodeur audio : " + this.decodeurAudio);
        }
        // la cadence annoncée par le flux, sinon celle du lecteur
        float ips;
        // A stream with no positive frame rate, or with no video format at all, falls back to
        // cadenceDuLecteur.
        if (video != null && video.frameRate > 0.0f) {
            ips = video.frameRate;
        } else {
            ips = companion.cadenceDuLecteur(player, this.imagesDepart, this.positionDepartMs);
        }
        // setIps must come before sauts.texte(), which is then built with this frame rate.
        this.sauts.setIps(ips);
        String paletSauts = this.sauts.texte();
        String infos = CollectionUtils.joinToString(ls, " · ", null, null, null, 62);
        // The jump report goes on its own line after a newline; when it is empty, only the
        // one-line summary is returned.
        return infos + (paletSauts.isEmpty() ? "" : "\n" + paletSauts);
    }

    /**
     * From here to the Companion every callback is empty, but onVideoEnabled and the four-argument
     * onPositionDiscontinuity, which only set where the frame rate measure starts, so these events
     * leave names, counters and jumps untouched.
     */
    @Override
    public void onMetadata(final AnalyticsListener.EventTime eventTime,
                           final Metadata metadata) {
    }

    @Override
    public void onCues(final AnalyticsListener.EventTime eventTime, final CueGroup cueGroup) {
    }

    public void onAudioAttributesChanged(final AnalyticsListener.EventTime eventTime,
                                         final AudioAttributes audioAttributes) {
    }

    @Override
    public void onAudioDisabled(final AnalyticsListener.EventTime eventTime, final DecoderCounters counters) {
    }

    @Override
    public void onAudioEnabled(final AnalyticsListener.EventTime eventTime, final DecoderCounters counters) {
    }

    @Override
    public void onAudioInputFormatChanged(final AnalyticsListener.EventTime eventTime,
                                          final Format format,
                                          final DecoderReuseEvaluation evaluation) {
    }

    @Override
    public void onAudioPositionAdvancing(final AnalyticsListener.EventTime eventTime, final long playoutStartSystemTimeMs) {
    }

    @Override
    public void onAudioSessionIdChanged(final AnalyticsListener.EventTime eventTime, final int audioSessionId) {
    }

    @Override
    public void onAudioSinkError(final AnalyticsListener.EventTime eventTime, final Exception error) {
    }

    @Override
    public void onAudioTrackInitialized(final AnalyticsListener.EventTime eventTime, final AudioSink.AudioTrackConfig config) {
    }

    @Override
    public void onAudioTrackReleased(final AnalyticsListener.EventTime eventTime, final AudioSink.AudioTrackConfig config) {
    }

    @Override
    public void onAudioUnderrun(final AnalyticsListener.EventTime eventTime,
                                final int bufferSize,
                                final long bufferSizeMs,
                                final long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAvailableCommandsChanged(final AnalyticsListener.EventTime eventTime, final Player.Commands commands) {
    }

    @Override
    public void onBandwidthEstimate(final AnalyticsListener.EventTime eventTime,
                                    final int totalLoadTimeMs,
                                    final long totalBytesLoaded,
                                    final long bitrateEstimate) {
    }

    public void onDeviceInfoChanged(final AnalyticsListener.EventTime eventTime, final DeviceInfo deviceInfo) {
    }

    public void onDeviceVolumeChanged(final AnalyticsListener.EventTime eventTime, final int volume, final boolean muted) {
    }

    @Override
    public void onDownstreamFormatChanged(final AnalyticsListener.EventTime eventTime, final MediaLoadData mediaLoadData) {
    }

    @Deprecated
    public void onDrmKeysLoaded(final AnalyticsListener.EventTime eventTime) {
    }

    public void onDrmKeysRemoved(final AnalyticsListener.EventTime eventTime) {
    }

    public void onDrmKeysRestored(final AnalyticsListener.EventTime eventTime) {
    }

    @Deprecated
    public void onDrmSessionAcquired(final AnalyticsListener.EventTime eventTime) {
    }

    public void onDrmSessionManagerError(final AnalyticsListener.EventTime eventTime, final Exception error) {
    }

    public void onDrmSessionReleased(final AnalyticsListener.EventTime eventTime) {
    }

    @Override
    public void onDroppedSeeksWhileScrubbing(final AnalyticsListener.EventTime eventTime, final int droppedSeeks) {
    }

    @Override
    public void onEvents(final Player player, final AnalyticsListener.Events events) {
    }

    @Override
    public void onIsLoadingChanged(final AnalyticsListener.EventTime eventTime, final boolean isLoading) {
    }

    @Override
    public void onIsPlayingChanged(final AnalyticsListener.EventTime eventTime, final boolean isPlaying) {
    }

    @Override
    public void onLoadCanceled(final AnalyticsListener.EventTime eventTime,
                               final LoadEventInfo loadEventInfo,
                               final MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadCompleted(final AnalyticsListener.EventTime eventTime,
                                final LoadEventInfo loadEventInfo,
                                final MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadError(final AnalyticsListener.EventTime eventTime,
                            final LoadEventInfo loadEventInfo,
                            final MediaLoadData mediaLoadData,
                            final IOException error,
                            final boolean wasCanceled) {
    }

    @Override
    @Deprecated
    public void onLoadStarted(final AnalyticsListener.EventTime eventTime,
                              final LoadEventInfo loadEventInfo,
                              final MediaLoadData mediaLoadData) {
    }

    @Override
    @Deprecated
    public void onLoadingChanged(final AnalyticsListener.EventTime eventTime, final boolean isLoading) {
    }

    public void onMaxSeekToPreviousPositionChanged(final AnalyticsListener.EventTime eventTime, final long maxSeekToPreviousPositionMs) {
    }

    @Override
    public void onMediaItemTransition(final AnalyticsListener.EventTime eventTime, final MediaItem mediaItem, final int reason) {
    }

    @Override
    public void onMediaMetadataChanged(final AnalyticsListener.EventTime eventTime, final MediaMetadata mediaMetadata) {
    }

    @Override
    public void onPlayWhenReadyChanged(final AnalyticsListener.EventTime eventTime, final boolean playWhenReady, final int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(final AnalyticsListener.EventTime eventTime, final PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlaybackStateChanged(final AnalyticsListener.EventTime eventTime, final int state) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(final AnalyticsListener.EventTime eventTime, final int playbackSuppressionReason) {
    }

    @Override
    public void onPlayerError(final AnalyticsListener.EventTime eventTime, final PlaybackException error) {
    }

    @Override
    public void onPlayerErrorChanged(final AnalyticsListener.EventTime eventTime, final PlaybackException error) {
    }

    @Override
    public void onPlayerReleased(final AnalyticsListener.EventTime eventTime) {
    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(final AnalyticsListener.EventTime eventTime, final boolean playWhenReady, final int playbackState) {
    }

    public void onPlaylistMetadataChanged(final AnalyticsListener.EventTime eventTime, final MediaMetadata playlistMetadata) {
    }

    @Override
    @Deprecated
    public void onPositionDiscontinuity(final AnalyticsListener.EventTime eventTime, final int reason) {
    }

    @Override
    public void onRendererReadyChanged(final AnalyticsListener.EventTime eventTime,
                                       final int rendererIndex,
                                       final int rendererTrackType,
                                       final boolean isRendererReady) {
    }

    @Override
    public void onRepeatModeChanged(final AnalyticsListener.EventTime eventTime, final int repeatMode) {
    }

    public void onSeekBackIncrementChanged(final AnalyticsListener.EventTime eventTime, final long seekBackIncrementMs) {
    }

    public void onSeekForwardIncrementChanged(final AnalyticsListener.EventTime eventTime, final long seekForwardIncrementMs) {
    }

    @Override
    @Deprecated
    public void onSeekStarted(final AnalyticsListener.EventTime eventTime) {
    }

    @Override
    public void onShuffleModeChanged(final AnalyticsListener.EventTime eventTime, final boolean shuffleModeEnabled) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(final AnalyticsListener.EventTime eventTime, final boolean skipSilenceEnabled) {
    }

    @Override
    public void onSurfaceSizeChanged(final AnalyticsListener.EventTime eventTime, final int width, final int height) {
    }

    @Override
    public void onTimelineChanged(final AnalyticsListener.EventTime eventTime, final int reason) {
    }

    @Override
    public void onTrackSelectionParametersChanged(final AnalyticsListener.EventTime eventTime,
                                                  final TrackSelectionParameters trackSelectionParameters) {
    }

    @Override
    public void onTracksChanged(final AnalyticsListener.EventTime eventTime, final Tracks tracks) {
    }

    @Override
    public void onUpstreamDiscarded(final AnalyticsListener.EventTime eventTime, final MediaLoadData mediaLoadData) {
    }

    @Override
    public void onVideoDisabled(final AnalyticsListener.EventTime eventTime, final DecoderCounters counters) {
    }

    @Override
    public void onVideoEnabled(final AnalyticsListener.EventTime eventTime, final DecoderCounters counters) {
        this.compteursVideo = counters;
        this.imagesDepart = 0L;
        this.positionDepartMs = eventTime.currentPlaybackPositionMs;
    }

    @Override
    public void onVideoFrameProcessingOffset(final AnalyticsListener.EventTime eventTime,
                                             final long totalProcessingOffsetUs,
                                             final int frameCount) {
    }

    @Override
    public void onVideoInputFormatChanged(final AnalyticsListener.EventTime eventTime,
                                          final Format format,
                                          final DecoderReuseEvaluation evaluation) {
    }

    @Override
    @Deprecated
    public void onVideoSizeChanged(final AnalyticsListener.EventTime eventTime,
                                   final int width,
                                   final int height,
                                   final int unappliedRotationDegrees,
                                   final float pixelWidthHeightRatio) {
    }

    @Override
    public void onVolumeChanged(final AnalyticsListener.EventTime eventTime, final float volume) {
    }

    @Override
    @Deprecated
    public void onCues(final AnalyticsListener.EventTime eventTime, final List cues) {
    }

    public void onDrmKeysLoaded(final AnalyticsListener.EventTime eventTime, final DrmSession sessionInfo) {
    }

    public void onDrmSessionAcquired(final AnalyticsListener.EventTime eventTime, final int state) {
    }

    @Override
    public void onLoadStarted(final AnalyticsListener.EventTime eventTime,
                              final LoadEventInfo loadEventInfo,
                              final MediaLoadData mediaLoadData,
                              final int retryCount) {
    }

    /**
     * A position jump only moves the start of the frame rate measure; in this class the jump record
     * changes only through releverSauts, setIps and raz.
     */
    @Override
    public void onPositionDiscontinuity(final AnalyticsListener.EventTime eventTime,
                                        final Player.PositionInfo oldPosition,
                                        final Player.PositionInfo newPosition,
                                        final int reason) {
        DecoderCounters compteurs = this.compteursVideo;
        this.imagesDepart = compteurs != null ? RelevesSauts.Companion.images(compteurs) : 0L;
        this.positionDepartMs = newPosition.positionMs;
    }

    @Override
    public void onVideoSizeChanged(final AnalyticsListener.EventTime eventTime, final VideoSize videoSize) {
    }

    /**
     * Empty deprecated overload: a decoder name that arrives only in this form is never recorded,
     * unlike the four-argument version.
     */
    @Override
    @Deprecated
    public void onAudioDecoderInitialized(final AnalyticsListener.EventTime eventTime,
                                          final String decoderName,
                                          final long initializationDurationMs) {
    }

    /**
     * Same as the audio overload above: nothing is stored here, so decodeurVideo depends on the
     * four-argument callback alone.
     */
    @Override
    @Deprecated
    public void onVideoDecoderInitialized(final AnalyticsListener.EventTime eventTime,
                                          final String decoderName,
                                          final long initializationDurationMs) {
    }

    /**
     * The public constructor taking DefaultConstructorMarker only chains to the private one; callers use
     * the static Companion field.
     */
    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Starts with the codec name and width x height, then appends frame-rate, bitrate and
         * language parts, each empty when frameRate ≤ 0, bitrate ≤ 0 or language is null.
         */
        public final @NonNull String descriptionVideo(final @NonNull Format f) {
            f.getClass();
            // %.0f with Locale.ROOT prints no decimals and ASCII digits: 29.97 gives 30 and 23.976
            // gives 24.
            String ips = f.frameRate > 0.0f
                    ? ThemeColors.concat(" ", String.format(Locale.ROOT, "%.0f",
                    new Object[]{f.frameRate}), " ips") : "";
            // Integer division by 1000 truncates, so a bitrate of 5499999 gives 5499.
            String kbps = f.bitrate > 0
                    ? ThemeColors.concat(" ", f.bitrate / 1000, " kb/s") : "";
            String langue = f.language != null
                    ? ThemeColors.concat(" (", f.language, ")") : "";
            return ThemeColors.append(new StringBuilder().append(nomCodec(f.sampleMimeType)).append(" ")
                            .append(f.width).append("x").append(f.height), ips, kbps, langue).toString();
        }

        /**
         * Same mapping as DiagnosticFluxNoms.codecVideo; changing one leaves the other as it is.
         */
        public final @NonNull String nomCodec(final @Nullable String mime) {
            if (mime == null) {
                return "?";
            }
            // Tests run in order and the first contained substring wins. An unmatched MIME such as
            // video/x-vnd.on2.vp9 falls through to the text after the last '/', here
            // x-vnd.on2.vp9.
            if (StringUtils.contains(mime, "avc", true)) {
                return "H.264";
            }
            if (StringUtils.contains(mime, "hevc", true)) {
                return "HEVC";
            }
            if (StringUtils.contains(mime, "mpeg2", true)) {
                return "MPEG-2";
            }
            if (StringUtils.contains(mime, "av01", true)) {
                return "AV1";
            }
            return StringUtils.substringAfterLast(mime, '/', mime);
        }

        /**
         * Collects the audio groups first, then walks every track of each one, unselected and
         * unsupported tracks included, so the list shows every audio track on offer.
         */
        public final @NonNull String pistesAudio(final @NonNull ExoPlayer player) {
            List<String> ls = new ArrayList<>();
            List<Tracks.Group> groups = ((ExoPlayerImpl) player).getCurrentTracks().groups;
            List<Tracks.Group> groupesAudio = new ArrayList<>();
            int taille = groups.size();
            for (int g = 0; g < taille; g += 1) {
                Tracks.Group vg = groups.get(g);
                // type 1 : piste audio
                if (vg.mediaTrackGroup.type == 1) {
                    groupesAudio.add(vg);
                }
            }
            for (Tracks.Group groupe : groupesAudio) {
                for (int i = 0; i < groupe.length; i += 1) {
                    Format f = groupe.getTrackFormat(i);
                    f.getClass();
                    // A null or blank label becomes ?, so each entry always starts with a name.
                    String nom = f.label != null ? (!StringUtils.isBlank(f.label) ? f.label : null) : null;
                    if (nom == null) {
                        nom = "?";
                    }
                    String genre = f.channelCount > 0 ? ThemeColors.concat(" ", f.channelCount, "ch") : "";
                    // Selection and support come from the group's per-track flags at index i:
                    // selected tracks get ✓ and unsupported ones get a note in French.
                    String selection = groupe.trackSelected[i] ? " ✓" : "";
                    String support = groupe.isTrackSupported(i) ? "" : " (non pris en charge)";
                    ls.add(nom + genre + " " + LibellesPistes.INSTANCE.codecAudio(f.sampleMimeType)
                            + selection + support);
                }
            }
            // With no audio track at all the result is "aucune" rather than an empty string.
            return ls.isEmpty() ? "aucune" : CollectionUtils.joinToString(ls, ", ", null, null, null, 62);
        }

        private Companion() {
        }
    }
}
