/*
 * Connects the frame-rate announcement to an ExoPlayer used for replay. brancher creates the
 * listener and adds it to the player's listener list. From then on every onEvents batch runs
 * mettreAJour. When the player is in a closed state, mettreAJour resets everything. Otherwise it
 * reads the cadence of the video format, lets AnnonceCadence decide and push it, matches the
 * player's frame-rate strategy to whether a rate is announced, and writes the descriptive line to
 * the journal only when it differs from the last one. Failures go to Erreurs and are never thrown
 * back to the player.
 */
package com.quavolix.app.lecturecommune.cadence;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.view.Display;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.messages.Erreurs;

import java.util.List;

import kotlin.jvm.functions.Function1;
import unnamed.EqualsUtil;
import unnamed.Failure;
import androidx.media3.common.DeviceInfo;
import unnamed.Result;
import kotlin.Unit;
import androidx.media3.ui.PlayerView;

/**
 * L'annonce de la cadence du replay : à chaque lot d'événements du lecteur, la cadence de la
 * vidéo est annoncée à la TV, et chaque nouvelle ligne descriptive est notée au journal.
 */
public final class AnnonceReplay implements Player.Listener {
    private final PlayerView vue;
    private final Function1 journal;
    private final ExoPlayer player;
    private final AnnonceCadence annonce;
    /**
     * Last line given to the journal; it is reset to null when playback closes, so the next
     * session logs its first line again.
     */
    private String ligneNotee;
    public static final Companion Companion = new Companion();

    private AnnonceReplay(ExoPlayer player, PlayerView vue, Function1 journal) {
        this.player = player;
        this.vue = vue;
        this.journal = journal;
        // The supplier always returns the same host view, but AnnonceCadence still reads its
        // current Surface again on each push.
        this.annonce = new AnnonceCadence(() -> this.vue);
    }

    public static final class Companion {
        private Companion() {}

        /** Branche l'annonce sur le lecteur ; un échec est noté, jamais propagé. */
        public final void brancher(ExoPlayer player, PlayerView vue, Function1 journal) {
            // These null checks run outside the try, so a null argument throws to the caller
            // instead of being sent to Erreurs.
            player.getClass();
            vue.getClass();
            journal.getClass();

            Object branchee;

            try {
                // The player is cast to ExoPlayerImpl to reach its listener list; a failing cast or
                // add is caught and reported below.
                var annonceReplay = new AnnonceReplay(player, vue, journal);
                ((ExoPlayerImpl) player).listeners.add(annonceReplay);
                branchee = Unit.INSTANCE;
            } catch (Throwable e) {
                branchee = new Failure(e);
            }

            var e1 = Result.exceptionOrNull(branchee);

            if (e1 != null) {
                Erreurs.INSTANCE.noter("cadence", "brancher l'annonce de la cadence du replay", e1);
            }
        }
    }

    private final void mettreAJour() {
        var etat = ((ExoPlayerImpl) this.player).getPlaybackState();
        // States 1 and 4 are passed as arrete and finie. In either one the TV rate is reset, the
        // strategy is set to its non-announcing value and the logged line is forgotten.
        if (AnnonceReplayKt.fermee(RegleAnnonceCadence.INSTANCE, etat == 1, etat == 4)) {
            this.annonce.rendre();
            strategie(false);
            this.ligneNotee = null;
            return;
        }
        var moteur = (ExoPlayerImpl) this.player;
        // checkThread runs before the engine's fields are read from this event callback.
        moteur.verifyApplicationThread();
        Format format = moteur.videoFormat;
        // Until a video format is known nothing changes; a later event batch carrying one will
        // update the state.
        if (format == null) return;
        this.annonce.controler(CadenceDuFormat.INSTANCE.lire(format));

        // The strategy follows the result just stored: Integer.MIN_VALUE while a rate is
        // announced, 0 otherwise.
        strategie(this.annonce.getAnnoncee() != null);

        // La cadence actuelle de l'écran, si elle est connue.
        Float cadenceEcran = null;
        // Android returns no Display for a view that is not attached, in which case the line is
        // built with a null screen rate.
        Display display = this.vue.getDisplay();
        if (display != null) {
            Display.Mode mode = display.getMode();
            if (mode != null) {
                cadenceEcran = mode.getRefreshRate();
            }
        }
        String ligne = this.annonce.ligne(cadenceEcran);

        // Consecutive identical lines are written once, so repeated event batches do not flood the
        // journal.
        if (!EqualsUtil.areEqual(ligne, this.ligneNotee)) {
            this.ligneNotee = ligne;
            this.journal.invoke(ligne);
        }
    }

    private final void strategie(boolean annoncee) {
        var strategieReplay = AnnonceReplayKt.strategieReplay(RegleAnnonceCadence.INSTANCE, annoncee);
        var moteur = (ExoPlayerImpl) this.player;
        moteur.verifyApplicationThread();
        // setFrameRateStrategy is only called when the value actually differs from the engine's
        // current one.
        if (moteur.videoChangeFrameRateStrategy != strategieReplay) {
            ((ExoPlayerImpl) this.player).setVideoChangeFrameRateStrategy(strategieReplay);
        }
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        // onEvents is the only callback that acts: any event batch triggers a full update, and
        // every Throwable is caught so that the player's dispatch is never interrupted.
        Object instandand;

        try {
            mettreAJour();
            instandand = Unit.INSTANCE;
        } catch (Throwable th) {
            instandand = new Failure(th);
        }

        var th = Result.exceptionOrNull(instandand);
        if (th != null) {
            Erreurs.INSTANCE.noter("cadence", "annoncer la cadence du replay", th);
        }
    }

    /**
     * The remaining callbacks exist only to satisfy the listener interface and do nothing.
     */
    @Override
    @Deprecated
    public void onCues(List list) {}

    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

    public void onDeviceVolumeChanged(int volume, boolean muted) {}

    @Override
    public void onIsLoadingChanged(boolean isLoading) {}

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {}

    public void onMaxSeekToPreviousPositionChanged(long position) {}

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}

    @Override
    public void onRenderedFirstFrame() {}

    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {}

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {}

    @Override
    public void onCues(CueGroup cues) {}

    @Override
    @Deprecated
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {}

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    public void onMetadata(Metadata metadata) {}

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onPlaybackStateChanged(int playbackState) {}

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {}

    @Override
    public void onPlayerError(PlaybackException error) {}

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {}

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onRepeatModeChanged(int repeatMode) {}

    public void onSeekBackIncrementChanged(long increment) {}

    public void onSeekForwardIncrementChanged(long increment) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean enabled) {}

    @Override
    public void onSkipSilenceEnabledChanged(boolean enabled) {}

    @Override
    public void onSurfaceSizeChanged(int width, int height) {}

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

    @Override
    public void onTracksChanged(Tracks tracks) {}

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {}

    @Override
    public void onVolumeChanged(float volume) {}
}
