/*
 * Builds the information lines shown during live playback from the player state and its decoders.
 * A listener attached to the player records the names of the video and audio decoders as they are
 * initialized. lignes combines those names with the frame rate passed in, the modes of the display
 * holding the given view, and the current audio format. It sends these facts through InfosSynchro
 * and TextesSynchro, then returns the result of RegleInfosDirect.sansEgaliseur. liberer passes the
 * same listener back to the player once the lines are no longer needed.
 */
package com.quavolix.app.lecturecommune.cadence;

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

import unnamed.ah1;
import unnamed.dc;
import unnamed.dv;
import unnamed.e00;
import unnamed.e5;
import unnamed.es0;
import unnamed.f5;
import unnamed.f62;
import unnamed.g5;
import unnamed.gv;
import unnamed.k62;
import unnamed.kh1;
import unnamed.l51;
import unnamed.mw;
import unnamed.na;
import unnamed.nh1;
import unnamed.o01;
import unnamed.oh1;
import unnamed.pb2;
import unnamed.qd0;
import unnamed.r01;
import unnamed.st;
import unnamed.t70;
import unnamed.v01;
import unnamed.vv0;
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
    private final g5 ecoute = new g5() {
        public void onAudioAttributesChanged(e5 d, na audioAttributes) {}
        @Override
        public void onAudioCodecError(e5 d, Exception audioCodecError) {}
        @Override
        public void onAudioDecoderInitialized(e5 d, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            // getClass throws NullPointerException on null, so a null event or name stops the
            // callback before the field is written.
            d.getClass();
            decoderName.getClass();
            decodeurAudio = decoderName;
        }
        @Override
        public void onAudioDecoderReleased(e5 d, String decoderName) {}
        @Override
        public void onAudioDisabled(e5 d, dv decoderCounters) {}
        @Override
        public void onAudioEnabled(e5 d, dv decoderCounters) {}
        @Override
        public void onAudioInputFormatChanged(e5 d, qd0 format, gv decoderReuseEvaluation) {}
        @Override
        public void onAudioPositionAdvancing(e5 d, long playoutStartSystemTimeMs) {}
        @Override
        public void onAudioSessionIdChanged(e5 d, int sessionId) {}
        @Override
        public void onAudioSinkError(e5 d, Exception audioSinkError) {}
        @Override
        public void onAudioTrackInitialized(e5 d, dc audioTrackConfig) {}
        @Override
        public void onAudioTrackReleased(e5 d, dc audioTrackConfig) {}
        @Override
        public void onAudioUnderrun(e5 d, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}
        @Override
        public void onAvailableCommandsChanged(e5 d, kh1 iCommand) {}
        @Override
        public void onBandwidthEstimate(e5 d, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {}
        @Override
        public void onCues(e5 d, st cues) {}
        public void onDeviceInfoChanged(e5 d, e00 deviceInfo) {}
        public void onDeviceVolumeChanged(e5 d, int volume, boolean muted) {}
        @Override
        public void onDownstreamFormatChanged(e5 d, r01 mediaLoadData) {}
        @Deprecated
        public void onDrmKeysLoaded(e5 d) {}
        public void onDrmKeysRemoved(e5 d) {}
        public void onDrmKeysRestored(e5 d) {}
        @Deprecated
        public void onDrmSessionAcquired(e5 d) {}
        public void onDrmSessionManagerError(e5 d, Exception error) {}
        public void onDrmSessionReleased(e5 d) {}
        @Override
        public void onDroppedSeeksWhileScrubbing(e5 d, int droppedSeeks) {}
        @Override
        public void onDroppedVideoFrames(e5 d, int droppedFrames, long elapsedMs) {}
        @Override
        public void onEvents(oh1 exoPlayer, f5 events) {}
        @Override
        public void onIsLoadingChanged(e5 d, boolean isLoading) {}
        @Override
        public void onIsPlayingChanged(e5 d, boolean isPlaying) {}
        @Override
        public void onLoadCanceled(e5 d, vv0 windowIndex, r01 loadEventInfo) {}
        @Override
        public void onLoadCompleted(e5 d, vv0 windowIndex, r01 loadEventInfo) {}
        @Override
        public void onLoadError(e5 d, vv0 windowIndex, r01 loadEventInfo, IOException error, boolean wasCanceled) {}
        @Override
        @Deprecated
        public void onLoadStarted(e5 d, vv0 windowIndex, r01 loadEventInfo) {}
        @Override
        @Deprecated
        public void onLoadingChanged(e5 d, boolean isLoading) {}
        public void onMaxSeekToPreviousPositionChanged(e5 d, long maxSeekToPreviousPositionMs) {}
        @Override
        public void onMediaItemTransition(e5 d, o01 mediaItem, int reason) {}
        @Override
        public void onMediaMetadataChanged(e5 d, v01 mediaMetadata) {}
        @Override
        public void onMetadata(e5 d, l51 metadata) {}
        @Override
        public void onPlayWhenReadyChanged(e5 d, boolean playWhenReady, int reason) {}
        @Override
        public void onPlaybackParametersChanged(e5 d, ah1 playbackParameters) {}
        @Override
        public void onPlaybackStateChanged(e5 d, int state) {}
        @Override
        public void onPlaybackSuppressionReasonChanged(e5 d, int playbackSuppressionReason) {}
        @Override
        public void onPlayerError(e5 eventTime, PlaybackException error) {}
        @Override
        public void onPlayerErrorChanged(e5 d, PlaybackException error) {}
        @Override
        public void onPlayerReleased(e5 d) {}
        @Override
        @Deprecated
        public void onPlayerStateChanged(e5 d, boolean playWhenReady, int playbackState) {}
        public void onPlaylistMetadataChanged(e5 d, v01 mediaMetadata) {}
        @Override
        @Deprecated
        public void onPositionDiscontinuity(e5 d, int reason) {}
        @Override
        public void onRenderedFirstFrame(e5 d, Object output, long renderTimeMs) {}
        @Override
        public void onRendererReadyChanged(e5 d, int rendererIndex, int rendererTrackType, boolean isRendererReady) {}
        @Override
        public void onRepeatModeChanged(e5 d, int repeatMode) {}
        public void onSeekBackIncrementChanged(e5 d, long seekBackIncrementMs) {}
        public void onSeekForwardIncrementChanged(e5 d, long seekForwardIncrementMs) {}
        @Override
        @Deprecated
        public void onSeekStarted(e5 d) {}
        @Override
        public void onShuffleModeChanged(e5 d, boolean shuffleModeEnabled) {}
        @Override
        public void onSkipSilenceEnabledChanged(e5 d, boolean skipSilenceEnabled) {}
        @Override
        public void onSurfaceSizeChanged(e5 d, int width, int height) {}
        @Override
        public void onTimelineChanged(e5 d, int reason) {}
        @Override
        public void onTrackSelectionParametersChanged(e5 d, f62 trackSelectionParameters) {}
        @Override
        public void onTracksChanged(e5 d, k62 tracksInfo) {}
        @Override
        public void onUpstreamDiscarded(e5 d, r01 mediaLoadData) {}
        @Override
        public void onVideoCodecError(e5 d, Exception videoCodecError) {}
        @Override
        public void onVideoDecoderInitialized(e5 d, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            d.getClass();
            decoderName.getClass();
            // Overwritten at each initialization, so it holds the last video decoder reported.
            decodeurVideo = decoderName;
        }
        @Override
        public void onVideoDecoderReleased(e5 d, String decoderName) {}
        @Override
        public void onVideoDisabled(e5 d, dv decoderCounters) {}
        @Override
        public void onVideoEnabled(e5 d, dv decoderCounters) {}
        @Override
        public void onVideoFrameProcessingOffset(e5 d, long totalProcessingOffsetUs, int frameCount) {}
        @Override
        public void onVideoInputFormatChanged(e5 d, qd0 format, gv decoderReuseEvaluation) {}
        @Override
        @Deprecated
        public void onVideoSizeChanged(e5 d, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
        @Override
        public void onVolumeChanged(e5 d, float volume) {}
        @Override
        @Deprecated
        public void onCues(e5 d, List cues) {}
        public void onDrmKeysLoaded(e5 d, es0 keys) {}
        public void onDrmSessionAcquired(e5 d, int state) {}
        @Override
        public void onLoadStarted(e5 d, vv0 windowIndex, r01 loadEventInfo, int retryCount) {}
        @Override
        public void onPositionDiscontinuity(e5 d, nh1 oldPosition, nh1 newPosition, int reason) {}
        @Override
        public void onVideoSizeChanged(e5 d, pb2 videoSize) {}
        @Override
        @Deprecated
        public void onAudioDecoderInitialized(e5 d, String decoderName, long initializedTimestampMs) {}
        @Override
        @Deprecated
        public void onVideoDecoderInitialized(e5 d, String decoderName, long initializedTimestampMs) {}
    };

    public InfosDirect(ExoPlayer player) {
        player.getClass();
        this.player = player;

        // A failure here is logged under "cadence" and swallowed, so the object is still built;
        // the decoder names then stay null.
        try {
            ((t70) player).a(ecoute);
        } catch (Throwable damn) {
            Erreurs.INSTANCE.noter("cadence", "écouter les décodeurs pour les infos", damn);
        }
    }

    public void liberer() {
        try {
            t70 lecteur = (t70) this.player;
            lecteur.j0();
            mw collecteur = lecteur.r;
            // The same ecoute instance given in the constructor is passed here; errors are logged
            // and swallowed like in the constructor.
            collecteur.q.e(this.ecoute);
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
            disponibles = (List) EmptyList.INSTANCE;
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

        t70 lecteur = (t70) this.player;
        lecteur.j0();
        qd0 formatAudio = lecteur.S;
        // When no audio format is set, isPassthroughFormat receives null.
        boolean audioRaw = EqualizerRenderersFactory.Companion.isPassthroughFormat(formatAudio != null ? formatAudio.p : null);
        InfosSynchro.Son decodeurAudioComplet = InfosSynchro.INSTANCE.son(surCakp, this.decodeurAudio, audioRaw);
        lecteur.j0();
        // S is read again after the second j0 call; if it is null by then, the audio entry is
        // dropped.
        InfosSynchro.Son decodeurAudio = lecteur.S != null ? decodeurAudioComplet : null;

        // The video software flag is null while the video decoder name is unknown; all other
        // arguments except the mode, decoders and rate are fixed.
        InfosSynchro.Faits f = new InfosSynchro.Faits(
            new RegleTunnel.Mode(surCakp, null, 2, null),
            this.decodeurVideo != null ? InfoFlux.INSTANCE.estLogiciel(this.decodeurVideo) : null,
            decodeurAudio,
            cad,
            null,
            null,
            0,
            false,
            224,
            null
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
