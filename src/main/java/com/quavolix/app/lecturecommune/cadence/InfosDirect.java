/*
 * Builds the information lines shown during live playback from the player state and its decoders.
 * A listener attached to the player records the names of the video and audio decoders as they are
 * initialized. lignes combines those names with the frame rate passed in, the modes of the display
 * holding the given view, and the current audio format. It sends these facts through InfosSynchro
 * and TextesSynchro, then returns the result of RegleInfosDirect.sansEgaliseur. liberer passes the
 * same listener back to the player once the lines are no longer needed.
 */
package com.quavolix.app.lecturecommune.cadence;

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

import android.view.Display;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.equalizer.EqualizerRenderersFactory;
import com.quavolix.app.lofavod.CadenceEcran;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.moteur.InfoFlux;
import com.quavolix.app.vod.player.InfosSynchro;
import com.quavolix.app.vod.player.RegleTunnel;
import com.quavolix.app.vod.player.TextesSynchro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.EmptyList;

/**
 * Infos à afficher pendant un direct
 */
public final class InfosDirect {

    private final ExoPlayer player;
    /**
     * Null until the matching decoder-initialized callback has run; lignes reads them as they are.
     */
    private String decodeurVideo;
    private String decodeurAudio;
    /**
     * Only the two four-argument decoder-initialized callbacks do anything; every other callback,
     * deprecated overloads included, is left empty.
     */
    private final AnalyticsListener ecoute = new AnalyticsListener() {
        public void onAudioAttributesChanged(AnalyticsListener.EventTime d, AudioAttributes audioAttributes) {}
        @Override
        public void onAudioCodecError(AnalyticsListener.EventTime d, Exception audioCodecError) {}
        @Override
        public void onAudioDecoderInitialized(AnalyticsListener.EventTime d, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            // getClass throws NullPointerException on null, so a null event or name stops the
            // callback before the field is written.
            d.getClass();
            decoderName.getClass();
            decodeurAudio = decoderName;
        }
        @Override
        public void onAudioDecoderReleased(AnalyticsListener.EventTime d, String decoderName) {}
        @Override
        public void onAudioDisabled(AnalyticsListener.EventTime d, DecoderCounters decoderCounters) {}
        @Override
        public void onAudioEnabled(AnalyticsListener.EventTime d, DecoderCounters decoderCounters) {}
        @Override
        public void onAudioInputFormatChanged(AnalyticsListener.EventTime d, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}
        @Override
        public void onAudioPositionAdvancing(AnalyticsListener.EventTime d, long playoutStartSystemTimeMs) {}
        @Override
        public void onAudioSessionIdChanged(AnalyticsListener.EventTime d, int sessionId) {}
        @Override
        public void onAudioSinkError(AnalyticsListener.EventTime d, Exception audioSinkError) {}
        @Override
        public void onAudioTrackInitialized(AnalyticsListener.EventTime d, AudioSink.AudioTrackConfig audioTrackConfig) {}
        @Override
        public void onAudioTrackReleased(AnalyticsListener.EventTime d, AudioSink.AudioTrackConfig audioTrackConfig) {}
        @Override
        public void onAudioUnderrun(AnalyticsListener.EventTime d, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}
        @Override
        public void onAvailableCommandsChanged(AnalyticsListener.EventTime d, Player.Commands iCommand) {}
        @Override
        public void onBandwidthEstimate(AnalyticsListener.EventTime d, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {}
        @Override
        public void onCues(AnalyticsListener.EventTime d, CueGroup cues) {}
        public void onDeviceInfoChanged(AnalyticsListener.EventTime d, DeviceInfo deviceInfo) {}
        public void onDeviceVolumeChanged(AnalyticsListener.EventTime d, int volume, boolean muted) {}
        @Override
        public void onDownstreamFormatChanged(AnalyticsListener.EventTime d, MediaLoadData mediaLoadData) {}
        @Deprecated
        public void onDrmKeysLoaded(AnalyticsListener.EventTime d) {}
        public void onDrmKeysRemoved(AnalyticsListener.EventTime d) {}
        public void onDrmKeysRestored(AnalyticsListener.EventTime d) {}
        @Deprecated
        public void onDrmSessionAcquired(AnalyticsListener.EventTime d) {}
        public void onDrmSessionManagerError(AnalyticsListener.EventTime d, Exception error) {}
        public void onDrmSessionReleased(AnalyticsListener.EventTime d) {}
        @Override
        public void onDroppedSeeksWhileScrubbing(AnalyticsListener.EventTime d, int droppedSeeks) {}
        @Override
        public void onDroppedVideoFrames(AnalyticsListener.EventTime d, int droppedFrames, long elapsedMs) {}
        @Override
        public void onEvents(Player exoPlayer, AnalyticsListener.Events events) {}
        @Override
        public void onIsLoadingChanged(AnalyticsListener.EventTime d, boolean isLoading) {}
        @Override
        public void onIsPlayingChanged(AnalyticsListener.EventTime d, boolean isPlaying) {}
        @Override
        public void onLoadCanceled(AnalyticsListener.EventTime d, LoadEventInfo windowIndex, MediaLoadData loadEventInfo) {}
        @Override
        public void onLoadCompleted(AnalyticsListener.EventTime d, LoadEventInfo windowIndex, MediaLoadData loadEventInfo) {}
        @Override
        public void onLoadError(AnalyticsListener.EventTime d, LoadEventInfo windowIndex, MediaLoadData loadEventInfo, IOException error, boolean wasCanceled) {}
        @Override
        @Deprecated
        public void onLoadStarted(AnalyticsListener.EventTime d, LoadEventInfo windowIndex, MediaLoadData loadEventInfo) {}
        @Override
        @Deprecated
        public void onLoadingChanged(AnalyticsListener.EventTime d, boolean isLoading) {}
        public void onMaxSeekToPreviousPositionChanged(AnalyticsListener.EventTime d, long maxSeekToPreviousPositionMs) {}
        @Override
        public void onMediaItemTransition(AnalyticsListener.EventTime d, MediaItem mediaItem, int reason) {}
        @Override
        public void onMediaMetadataChanged(AnalyticsListener.EventTime d, MediaMetadata mediaMetadata) {}
        @Override
        public void onMetadata(AnalyticsListener.EventTime d, Metadata metadata) {}
        @Override
        public void onPlayWhenReadyChanged(AnalyticsListener.EventTime d, boolean playWhenReady, int reason) {}
        @Override
        public void onPlaybackParametersChanged(AnalyticsListener.EventTime d, PlaybackParameters playbackParameters) {}
        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime d, int state) {}
        @Override
        public void onPlaybackSuppressionReasonChanged(AnalyticsListener.EventTime d, int playbackSuppressionReason) {}
        @Override
        public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {}
        @Override
        public void onPlayerErrorChanged(AnalyticsListener.EventTime d, PlaybackException error) {}
        @Override
        public void onPlayerReleased(AnalyticsListener.EventTime d) {}
        @Override
        @Deprecated
        public void onPlayerStateChanged(AnalyticsListener.EventTime d, boolean playWhenReady, int playbackState) {}
        public void onPlaylistMetadataChanged(AnalyticsListener.EventTime d, MediaMetadata mediaMetadata) {}
        @Override
        @Deprecated
        public void onPositionDiscontinuity(AnalyticsListener.EventTime d, int reason) {}
        @Override
        public void onRenderedFirstFrame(AnalyticsListener.EventTime d, Object output, long renderTimeMs) {}
        @Override
        public void onRendererReadyChanged(AnalyticsListener.EventTime d, int rendererIndex, int rendererTrackType, boolean isRendererReady) {}
        @Override
        public void onRepeatModeChanged(AnalyticsListener.EventTime d, int repeatMode) {}
        public void onSeekBackIncrementChanged(AnalyticsListener.EventTime d, long seekBackIncrementMs) {}
        public void onSeekForwardIncrementChanged(AnalyticsListener.EventTime d, long seekForwardIncrementMs) {}
        @Override
        @Deprecated
        public void onSeekStarted(AnalyticsListener.EventTime d) {}
        @Override
        public void onShuffleModeChanged(AnalyticsListener.EventTime d, boolean shuffleModeEnabled) {}
        @Override
        public void onSkipSilenceEnabledChanged(AnalyticsListener.EventTime d, boolean skipSilenceEnabled) {}
        @Override
        public void onSurfaceSizeChanged(AnalyticsListener.EventTime d, int width, int height) {}
        @Override
        public void onTimelineChanged(AnalyticsListener.EventTime d, int reason) {}
        @Override
        public void onTrackSelectionParametersChanged(AnalyticsListener.EventTime d, TrackSelectionParameters trackSelectionParameters) {}
        @Override
        public void onTracksChanged(AnalyticsListener.EventTime d, Tracks tracksInfo) {}
        @Override
        public void onUpstreamDiscarded(AnalyticsListener.EventTime d, MediaLoadData mediaLoadData) {}
        @Override
        public void onVideoCodecError(AnalyticsListener.EventTime d, Exception videoCodecError) {}
        @Override
        public void onVideoDecoderInitialized(AnalyticsListener.EventTime d, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            d.getClass();
            decoderName.getClass();
            // Overwritten at each initialization, so it holds the last video decoder reported.
            decodeurVideo = decoderName;
        }
        @Override
        public void onVideoDecoderReleased(AnalyticsListener.EventTime d, String decoderName) {}
        @Override
        public void onVideoDisabled(AnalyticsListener.EventTime d, DecoderCounters decoderCounters) {}
        @Override
        public void onVideoEnabled(AnalyticsListener.EventTime d, DecoderCounters decoderCounters) {}
        @Override
        public void onVideoFrameProcessingOffset(AnalyticsListener.EventTime d, long totalProcessingOffsetUs, int frameCount) {}
        @Override
        public void onVideoInputFormatChanged(AnalyticsListener.EventTime d, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}
        @Override
        @Deprecated
        public void onVideoSizeChanged(AnalyticsListener.EventTime d, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
        @Override
        public void onVolumeChanged(AnalyticsListener.EventTime d, float volume) {}
        @Override
        @Deprecated
        public void onCues(AnalyticsListener.EventTime d, List cues) {}
        public void onDrmKeysLoaded(AnalyticsListener.EventTime d, DrmSession keys) {}
        public void onDrmSessionAcquired(AnalyticsListener.EventTime d, int state) {}
        @Override
        public void onLoadStarted(AnalyticsListener.EventTime d, LoadEventInfo windowIndex, MediaLoadData loadEventInfo, int retryCount) {}
        @Override
        public void onPositionDiscontinuity(AnalyticsListener.EventTime d, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}
        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime d, VideoSize videoSize) {}
        @Override
        @Deprecated
        public void onAudioDecoderInitialized(AnalyticsListener.EventTime d, String decoderName, long initializedTimestampMs) {}
        @Override
        @Deprecated
        public void onVideoDecoderInitialized(AnalyticsListener.EventTime d, String decoderName, long initializedTimestampMs) {}
    };

    public InfosDirect(ExoPlayer player) {
        player.getClass();
        this.player = player;

        // A failure here is logged under "cadence" and swallowed, so the object is still built;
        // the decoder names then stay null.
        try {
            ((ExoPlayerImpl) player).addAnalyticsListener(ecoute);
        } catch (Throwable damn) {
            Erreurs.INSTANCE.noter("cadence", "écouter les décodeurs pour les infos", damn);
        }
    }

    public void liberer() {
        try {
            ExoPlayerImpl lecteur = (ExoPlayerImpl) this.player;
            lecteur.verifyApplicationThread();
            // The same ecoute instance given in the constructor is passed here; errors are logged
            // and swallowed like in the constructor.
            lecteur.removeAnalyticsListener(this.ecoute);
        } catch (Throwable res2) {
            Erreurs.INSTANCE.noter("cadence", "ne plus écouter les décodeurs pour les infos", res2);
        }
    }

    /** lignes à afficher sur cet écran */
    public List<String> lignes(
        boolean surCakp,
        Float cadence,
        boolean trameParTrame,
        boolean surHDR,
        View surEcran
    ) {
        // A null view, or a view not attached to a window, leaves the display, active mode and
        // mode list all null.
        Display ecran = surEcran != null ? surEcran.getDisplay() : null;
        Display.Mode modeActif = ecran != null ? ecran.getMode() : null;
        Display.Mode[] modesDispos = ecran != null ? ecran.getSupportedModes() : null;
        List<CadenceEcran.Mode> disponibles = null;
        if (modesDispos != null) {
            disponibles = new ArrayList<>(modesDispos.length);
            for (Display.Mode mode : modesDispos) {
                disponibles.add(new CadenceEcran.Mode(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate()));
            }
        }
        // Without display modes the list falls back to EmptyList.INSTANCE.
        if (disponibles == null) {
            disponibles = EmptyList.INSTANCE;
        }
        InfosSynchro.Cadence cad;
        // No active mode gives no rate entry; a known mode with no frame rate yet gives the
        // EnCours singleton.
        if (modeActif == null) {
            cad = null;
        } else if (cadence == null) {
            cad = InfosSynchro.Cadence.EnCours.INSTANCE;
        } else {
            // Faite receives the negation of trameParTrame together with the active refresh rate
            // and physical size.
            cad = new InfosSynchro.Cadence.Faite(cadence, !trameParTrame, modeActif.getRefreshRate(), surHDR, disponibles, modeActif.getPhysicalWidth(), modeActif.getPhysicalHeight());
        }

        ExoPlayerImpl lecteur = (ExoPlayerImpl) this.player;
        lecteur.verifyApplicationThread();
        Format formatAudio = lecteur.audioFormat;
        // When no audio format is set, isPassthroughFormat receives null.
        boolean audioRaw = EqualizerRenderersFactory.Companion.isPassthroughFormat(formatAudio != null ? formatAudio.sampleMimeType : null);
        InfosSynchro.Son decodeurAudioComplet = InfosSynchro.INSTANCE.son(surCakp, this.decodeurAudio, audioRaw);
        lecteur.verifyApplicationThread();
        // S is read again after the second j0 call; if it is null by then, the audio entry is
        // dropped.
        InfosSynchro.Son decodeurAudio = lecteur.audioFormat != null ? decodeurAudioComplet : null;

        // The video software flag is null while the video decoder name is unknown; all other
        // arguments except the mode, decoders and rate are fixed.
        InfosSynchro.Faits f = new InfosSynchro.Faits(
            new RegleTunnel.Mode(surCakp, null),
            this.decodeurVideo != null ? InfoFlux.INSTANCE.estLogiciel(this.decodeurVideo) : null,
            decodeurAudio,
            cad,
            null,
            null,
            0,
            false
        );
        // The built lines go to sansEgaliseur with the three equalizer texts, and its result is
        // returned.
        return RegleInfosDirect.INSTANCE.sansEgaliseur(
            InfosSynchro.INSTANCE.lignes(f, TextesSynchro.INSTANCE),
            new String[] {
                TextesSynchro.INSTANCE.egaliseurLaisseALAmpli(),
                TextesSynchro.INSTANCE.egaliseur(true, 0),
                TextesSynchro.INSTANCE.egaliseur(false, 0)
            }
        );
    }
}
