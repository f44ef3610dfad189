/*
 * Wraps a LecteurMarvin as the phone-mode fullscreen VOD player and adds the phone-specific
 * handling around it. ecran() switches the frame to landscape, routes the activity's key events
 * into the player and attaches a listener that keeps the screen on while playback runs. Closing
 * through the player's own callback, or liberer() while the player is open, undoes the landscape
 * switch and the key routing. The current item, saving and pause are passed through unchanged, so
 * callers set enCours, call ecran(), and call sauver to store positions.
 */
package com.quavolix.app.telephone.lecture;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.playback.ResumeStore;
import com.quavolix.app.telephone.TelephoneActivity;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.tv.RemoteImageLoader;
import com.quavolix.app.ui.marvin.fiche.LecteurMarvin;
import com.quavolix.app.vod.player.VodFullscreenPlayer;

import java.util.List;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.text.CueGroup;
import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.media3.common.DeviceInfo;
import androidx.media3.exoplayer.ExoPlayerImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import kotlin.Unit;
import androidx.media3.common.VideoSize;

/**
 * Lecteur VOD plein ecran du mode telephone : tout delegue a {@link LecteurMarvin}.
 *
 * L'appelant ne change pas : ouvrir/lancer = set enCours + {@link #ecran()},
 * sauver les positions = {@link #sauver}.
 */
public final class LecteurVod {

    /**
     * Screen instance that already carries the keep-screen-on listener. It is compared by
     * reference, so repeated ecran() calls that return the same screen do not add a second
     * listener.
     */
    private VodFullscreenPlayer ecranSurveille;
    private final CadreTelephone cadre;
    private final LecteurMarvin lecteur;
    private final Function0<Unit> surFerme;
    /**
     * Null when the frame's activity is not a TelephoneActivity. Key routing is then neither
     * installed nor cleared.
     */
    private final TelephoneActivity activite;

    public LecteurVod(CadreTelephone cadre, RemoteImageLoader chargeur, ResumeStore reprises, String codeChaine, Function1<String, Unit> surChangementLecture, Function0<Unit> surFerme) {
        this.cadre = cadre;
        this.surFerme = surFerme;
        Activity a = cadre.getActivity();
        this.activite = a instanceof TelephoneActivity ? (TelephoneActivity) a : null;
        // A la fermeture du lecteur, on rend la main au cadre telephone.
        Function0<Unit> surFermeture = () -> onFermer$lambda$5(this);
        // The player gets surFermeture rather than surFerme, so landscape and key routing are
        // undone before the caller hears about the close.
        this.lecteur = new LecteurMarvin(cadre.getActivity(), chargeur, reprises, codeChaine, surChangementLecture, surFermeture);
    }

    public LecteurVod(CadreTelephone cadre, RemoteImageLoader chargeur, ResumeStore reprises, String codeChaine, Function1<String, Unit> surChangementLecture, Function0<Unit> surFerme, int masque, DefaultConstructorMarker marqueur) {
        // Bit 16 of masque puts a no-op in place of surChangementLecture, and bit 32 puts one in
        // place of surFerme. For example, masque 48 drops both, so a close only restores the
        // frame.
        this(cadre, chargeur, reprises, codeChaine, (masque & 16) != 0 ? LecteurVod::ignorerChaine$lambda$0 : surChangementLecture, (masque & 32) != 0 ? LecteurVod::rienFaire$lambda$1 : surFerme);
    }

    private static final Unit ignorerChaine$lambda$0(String it) {
        return Unit.INSTANCE;
    }

    private static final Unit rienFaire$lambda$1() {
        return Unit.INSTANCE;
    }

    private final void brancherEcranAllume(final VodFullscreenPlayer eran) {
        // When the same instance is already watched, returning here keeps duplicate listeners from
        // stacking up.
        if (this.ecranSurveille == eran) {
            return;
        }
        this.ecranSurveille = eran;
        // Only onIsPlayingChanged does any work; every other callback is an empty override.
        Player.Listener ecoute = new Player.Listener() {
            public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
            }

            @Override
            public void onAudioSessionIdChanged(int i) {
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands commands) {
            }

            @Override
            public void onCues(CueGroup cueGroup) {
            }

            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            }

            public void onDeviceVolumeChanged(int i, boolean z) {
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
            }

            @Override
            public void onIsLoadingChanged(boolean z) {
            }

            @Override
            public void onIsPlayingChanged(boolean z) {
                // Window flags are only touched while the player is open, so a playing-state event
                // that arrives after the close leaves the window alone.
                if (LecteurVod.this.lecteur.getOuvert()) {
                    // 128 = FLAG_KEEP_SCREEN_ON : l'ecran reste allume tant que la lecture tourne.
                    Window window = LecteurVod.this.cadre.getActivity().getWindow();
                    if (z) {
                        window.addFlags(128);
                    } else {
                        window.clearFlags(128);
                    }
                }
            }

            @Override
            @Deprecated
            public void onLoadingChanged(boolean z) {
            }

            public void onMaxSeekToPreviousPositionChanged(long j) {
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int i) {
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            }

            @Override
            public void onMetadata(Metadata metadata) {
            }

            @Override
            public void onPlayWhenReadyChanged(boolean z, int i) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onPlaybackStateChanged(int i) {
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int i) {
            }

            @Override
            public void onPlayerError(PlaybackException playbackException) {
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException playbackException) {
            }

            @Override
            @Deprecated
            public void onPlayerStateChanged(boolean z, int i) {
            }

            public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
            }

            @Override
            @Deprecated
            public void onPositionDiscontinuity(int i) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }

            @Override
            public void onRepeatModeChanged(int i) {
            }

            public void onSeekBackIncrementChanged(long j) {
            }

            public void onSeekForwardIncrementChanged(long j) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean z) {
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean z) {
            }

            @Override
            public void onSurfaceSizeChanged(int i, int i2) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int i) {
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
            }

            @Override
            public void onVolumeChanged(float f) {
            }

            @Override
            @Deprecated
            public void onCues(List list) {
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo ancienne, Player.PositionInfo nouvelle, int i) {
            }
        };
        ((ExoPlayerImpl) eran.getPlayer$app()).listeners.add(ecoute);
        // Quand le moteur reconstruit son lecteur, l'ecoute passe de l'ancien au nouveau.
        eran.getEngine$app().quandLecteurReconstruit((ancien, nouveau) -> invoke$lambda$4$lambda$3$lambda$2(ecoute, ancien, nouveau));
    }

    /**
     * Moves the listener from the discarded player to its replacement. Without this, the screen
     * would no longer be kept on after the engine rebuilds its player.
     */
    private static final Unit invoke$lambda$4$lambda$3$lambda$2(Player.Listener ecoute, ExoPlayer exoPlayer, ExoPlayer it) {
        ((ExoPlayerImpl) exoPlayer).removeListener(ecoute);
        ((ExoPlayerImpl) it).addListener(ecoute);
        return Unit.INSTANCE;
    }

    /**
     * Runs when the player reports that it closed. It drops key routing and returns the frame to
     * portrait, and only then invokes surFerme, so the caller sees the frame already restored.
     */
    private final void fermeture() {
        TelephoneActivity telephoneActivity = this.activite;
        if (telephoneActivity != null) {
            telephoneActivity.setSurTouche$app(null);
        }
        this.cadre.paysage(false);
        this.surFerme.invoke();
    }

    private static final Unit onFermer$lambda$5(LecteurVod lecteurVod) {
        lecteurVod.fermeture();
        return Unit.INSTANCE;
    }

    /**
     * Order matters here. Landscape and key routing are set before the player builds its screen,
     * and the listener is attached to whichever screen instance comes back.
     */
    public final VodFullscreenPlayer ecran() {
        this.cadre.paysage(true);
        TelephoneActivity telephoneActivity = this.activite;
        if (telephoneActivity != null) {
            // Every key the activity receives is handed to the player, and the lambda reports
            // whether the player consumed it.
            telephoneActivity.setSurTouche$app(keyEvent -> onCle$lambda$6(this, keyEvent));
        }
        VodFullscreenPlayer vodFullscreenPlayerEcran = this.lecteur.ecran();
        brancherEcranAllume(vodFullscreenPlayerEcran);
        return vodFullscreenPlayerEcran;
    }

    public final String getEnCours() {
        return this.lecteur.getEnCours();
    }

    public final boolean getOuvert() {
        return this.lecteur.getOuvert();
    }

    public final Function0<Unit> getSurAutreLecteur() {
        return this.lecteur.getSurAutreLecteur();
    }

    /**
     * Landscape and key routing are only undone while the player is open, since only ecran() sets
     * them. The underlying player is released in every case.
     */
    public final void liberer() {
        if (this.lecteur.getOuvert()) {
            TelephoneActivity telephoneActivity = this.activite;
            if (telephoneActivity != null) {
                telephoneActivity.setSurTouche$app(null);
            }
            this.cadre.paysage(false);
        }
        this.lecteur.liberer();
    }

    public final void pause() {
        this.lecteur.pause();
    }

    /**
     * forcer is passed straight through, so its meaning lies in LecteurMarvin.sauver.
     */
    public final void sauver(boolean forcer) {
        this.lecteur.sauver(forcer);
    }

    public final void setEnCours(String str) {
        this.lecteur.setEnCours(str);
    }

    public final void setSurAutreLecteur(Function0<Unit> value) {
        this.lecteur.setSurAutreLecteur(value);
    }

    // Simule un appui puis un relachement de la touche retour (KEYCODE_BACK = 4).
    public final boolean retour() {
        // Returning false when the player is closed lets the caller handle back itself.
        if (!this.lecteur.getOuvert()) {
            return false;
        }
        // The down event goes first and the up event second, the same order a physical key
        // produces, so the player sees one complete press.
        this.lecteur.handleKeyEvent(new KeyEvent(0, 4));
        this.lecteur.handleKeyEvent(new KeyEvent(1, 4));
        return true;
    }

    private static final boolean onCle$lambda$6(LecteurVod lecteurVod, KeyEvent keyEvent) {
        return lecteurVod.lecteur.handleKeyEvent(keyEvent);
    }
}
