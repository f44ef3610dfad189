/*
 * Watches the player to log pauses and report stalls. The constructor registers the instance on
 * the player's listener list and arreter removes it. Of all the callbacks only
 * onPlayWhenReadyChanged and onPlaybackStateChanged act, and both do nothing while actif returns
 * false or while ouverture is true; ouvertureEnCours sets ouverture and premiereImage clears it. A
 * pause is bracketed by play-when-ready going false and then true: the start time and a cache
 * reading from EtatTampon are kept, and a SuiviPause line is sent to ligne at each end. Stalls are
 * reported to surBlocage only when the blocked state changes.
 */
package com.quavolix.app.lofareplay;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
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

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.DefaultActionCallback;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Applique [SuiviPause] au cycle de vie du lecteur : note le début et la fin des pauses,
 * et signale les blocages en lecture à [surBlocage].
 */
public final class EcoutePauseLofa implements Player.Listener {

    private final Function0 actif;
    private final HorlogeLofa horloge;
    private final Player player;
    private final Function1 ligne;
    /** Vrai dès l'appel d'ouverture et faux à la première image. */
    private volatile boolean ouverture;

    /** Relevé du cache pris au début de la pause. */
    private SuiviPause.ReleveCache cacheAvant;
    private final Function1 surBlocage;
    /** Vrai si [surBlocage] a affiché un message pour le blocage en cours. */
    private boolean messageAffiche;
    /** Début de la pause en cours, ou 0 si aucune. */
    private long depuisMs;
    private final EtatTampon etat;

    public EcoutePauseLofa(
        Player player, HorlogeLofa horloge, Function1 ligne, Function0 actif, EtatTampon etat,
        Function1 surBlocage) {
        this.player = player;
        this.horloge = horloge;
        this.ligne = ligne;
        this.actif = actif;
        this.etat = etat;
        this.surBlocage = surBlocage;
        this.ouverture = true;
        ((ExoPlayerImpl) player).listeners.add(this);
    }

    public EcoutePauseLofa(Player player, HorlogeLofa horloge, Function1 ligne, Function0 actif, EtatTampon etat,
            Function1 surBlocage, int masque, DefaultConstructorMarker marqueur) {
        // Bit 0x20 of masque replaces surBlocage with a default callback.
        this(player, horloge, ligne, actif, etat, (masque & 0x20) != 0 ? new DefaultActionCallback((byte) 0) : surBlocage);
    }

    /** Réponse par défaut de [surBlocage] : aucun message affiché. */
    private static boolean retourneFaux(boolean ignore) {
        return false;
    }

    public static boolean blocageSansMessage(boolean bloque) {
        return retourneFaux(bloque);
    }

    /** À la fermeture du lecteur. */
    public void arreter() {
        ((ExoPlayerImpl) player).removeListener(this);
    }

    /**
     * This callback and the ones that follow do nothing, except onPlaybackStateChanged and
     * onPlayWhenReadyChanged at the end.
     */
    public void onAudioAttributesChanged(AudioAttributes attributs) {
    }

    @Override
    public void onAudioSessionIdChanged(int sessionId) {
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commandes) {
    }

    @Override
    public void onCues(CueGroup sousTitres) {
    }

    public void onDeviceInfoChanged(DeviceInfo info) {
    }

    public void onDeviceVolumeChanged(int volume, boolean muet) {
    }

    @Override
    public void onEvents(Player p, Player.Events e) {
    }

    @Override
    public void onIsLoadingChanged(boolean chargement) {
    }

    @Override
    public void onIsPlayingChanged(boolean enLecture) {
    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean chargement) {
    }

    public void onMaxSeekToPreviousPositionChanged(long maxMs) {
    }

    @Override
    public void onMediaItemTransition(MediaItem element, int raison) {
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata metadonnees) {
    }

    @Override
    public void onMetadata(Metadata metadonnees) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parametres) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int raison) {
    }

    @Override
    public void onPlayerError(PlaybackException e) {
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException e) {
    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean veutLire, int state) {
    }

    public void onPlaylistMetadataChanged(MediaMetadata metadonnees) {
    }

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int raison) {
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo ancienne, Player.PositionInfo nouvelle, int raison) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onRepeatModeChanged(int mode) {
    }

    public void onSeekBackIncrementChanged(long incrementMs) {
    }

    public void onSeekForwardIncrementChanged(long incrementMs) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean actifAleatoire) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean actifSilence) {
    }

    @Override
    public void onSurfaceSizeChanged(int largeur, int hauteur) {
    }

    @Override
    public void onTimelineChanged(Timeline chronologie, int raison) {
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parametres) {
    }

    @Override
    public void onTracksChanged(Tracks pistes) {
    }

    @Override
    public void onVideoSizeChanged(VideoSize taille) {
    }

    @Override
    public void onVolumeChanged(float volume) {
    }

    @Override
    @Deprecated
    public void onCues(List list) {
    }

    /** Remet le suivi à zéro pendant une ouverture. */
    public final void ouvertureEnCours() {
        // Clearing depuisMs drops any open pause, so the next resume logs nothing. Clearing
        // enBlocage and messageAffiche forgets a stall in progress without calling
        // surBlocage(false).
        ouverture = true;
        depuisMs = 0L;
        enBlocage = false;
        messageAffiche = false;
    }

    /** Appelé quand la première image est rendue : le suivi reprend à partir d'ici. */
    public final void premiereImage() {
        this.ouverture = false;
    }

    /**
     * Last blocked state acted on; surBlocage is called only when this value changes.
     */
    private boolean enBlocage;

    @Override
    public void onPlaybackStateChanged(int state) {
        // The gate result is unboxed as a Boolean, so actif has to yield a non-null Boolean.
        if (!(Boolean) actif.invoke() || ouverture) {
            return;
        }
        // 2 : mise en mémoire tampon alors que la lecture est demandée.
        boolean bloque = state == 2 && ((ExoPlayerImpl) player).getPlayWhenReady();
        // Repeated state-2 events while blocked, or non-blocked events while free, return here, so
        // surBlocage(true) fires once per stall.
        if (bloque == enBlocage) {
            return;
        }
        enBlocage = bloque;
        if (bloque) {
            // The returned flag says whether a message went up, and it decides whether the end of
            // the stall is reported.
            messageAffiche = (Boolean) surBlocage.invoke(true);
        } else if (messageAffiche) {
            messageAffiche = false;
            surBlocage.invoke(false);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean veutLire, int raison) {
        if (!(Boolean) actif.invoke() || ouverture) {
            return;
        }
        // depuisMs == 0 means no pause is open. A second pause request before any resume keeps the
        // first start time, and a resume with no open pause is ignored.
        if (!veutLire && depuisMs == 0L) {
            depuisMs = SystemClock.elapsedRealtime();
            Function0 r = etat.getReleve();
            // If no releve is registered in EtatTampon, the reading is null rather than an error.
            cacheAvant = r != null ? (SuiviPause.ReleveCache) r.invoke() : null;
            ligne.invoke(SuiviPause.INSTANCE.debut(
                horloge.position(),
                Math.max(0L, horloge.tampon() - horloge.position()),
                cacheAvant
            ));
        } else if (veutLire && depuisMs != 0L) {
            // Uses elapsed realtime, so time spent in deep sleep counts toward the pause duration.
            long duree = SystemClock.elapsedRealtime() - depuisMs;
            // Reset to the no-pause value; together with clearing cacheAvant below, this prepares
            // for the next pause.
            depuisMs = 0L;
            Function0 r = etat.getReleve();
            ligne.invoke(SuiviPause.INSTANCE.fin(
                duree,
                horloge.position(),
                cacheAvant,
                r != null ? (SuiviPause.ReleveCache) r.invoke() : null
            ));
            cacheAvant = null;
        }
        onPlaybackStateChanged(((ExoPlayerImpl) player).getPlaybackState());
    }
}
