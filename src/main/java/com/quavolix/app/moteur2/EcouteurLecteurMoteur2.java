/*
 * Forwards the few player events the engine acts on and leaves the rest of the listener empty.
 * State changes go to surEtat and errors to surErreur. The first rendered frame is announced to
 * the decoder guard, the optional cadence, the engine's ecouteur, SuiviFournisseur and the
 * sansImage watcher. Track changes reach ecouteur.pistesChangees, and sizes with a positive width
 * are noted in tailles. Decoder-level counters come from the separate analytics listener
 * AnalyseMoteur2.
 */
package com.quavolix.app.moteur2;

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

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;

import com.quavolix.app.messagesclient.SuiviFournisseur;

import java.util.List;


public final class EcouteurLecteurMoteur2 implements Player.Listener {
   final MoteurDirect2 moteur;

   public EcouteurLecteurMoteur2(MoteurDirect2 moteur) {
      this.moteur = moteur;
   }

   public void onAudioAttributesChanged(AudioAttributes attributs) {
   }

   @Override
   public void onAudioSessionIdChanged(int session) {
   }

   @Override
   public void onAvailableCommandsChanged(Player.Commands commandes) {
   }

   @Override
   public void onCues(CueGroup sousTitres) {
   }

   public void onDeviceInfoChanged(DeviceInfo infoAppareil) {
   }

   public void onDeviceVolumeChanged(int volume, boolean muet) {
   }

   @Override
   public void onEvents(Player lecteur, Player.Events evenements) {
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

   public void onMaxSeekToPreviousPositionChanged(long position) {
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
   public void onPlayWhenReadyChanged(boolean lancer, int raison) {
   }

   @Override
   public void onPlaybackParametersChanged(PlaybackParameters parametres) {
   }

   /**
    * No state is filtered here; each value goes to surEtat as is.
    */
   @Override
   public void onPlaybackStateChanged(int etatLecture) {
      this.moteur.surEtat(etatLecture);
   }

   @Override
   public void onPlaybackSuppressionReasonChanged(int raison) {
   }

   /**
    * Only onPlayerError is forwarded; onPlayerErrorChanged stays empty, so surErreur is fed only
    * by this callback.
    */
   @Override
   public void onPlayerError(PlaybackException erreur) {
      erreur.getClass();
      this.moteur.surErreur(erreur);
   }

   @Override
   public void onPlayerErrorChanged(PlaybackException erreur) {
   }

   @Override
   @Deprecated
   public void onPlayerStateChanged(boolean lancer, int etatLecture) {
   }

   public void onPlaylistMetadataChanged(MediaMetadata metadonnees) {
   }

   @Override
   @Deprecated
   public void onPositionDiscontinuity(int raison) {
   }

   /**
    * Fans one event out to five receivers in a fixed order; cadence may be absent and is skipped
    * when null, all others are called unconditionally.
    */
   @Override
   public void onRenderedFirstFrame() {
      this.moteur.getGardienDecodeur().premiereImage();
      // Read once into a local so the null test and the call use the same object.
      CadenceMoteur2 cadence = this.moteur.cadence;
      if (cadence != null) {
         cadence.premiereImage();
      }

      this.moteur.ecouteur.premiereImage();
      SuiviFournisseur.INSTANCE.reponduBien();
      // The timestamp comes from SystemClock.elapsedRealtime, a monotonic clock counted since
      // boot, so wall-clock changes do not shift it.
      this.moteur.sansImage.imageAffichee(SystemClock.elapsedRealtime());
   }

   @Override
   public void onRepeatModeChanged(int mode) {
   }

   public void onSeekBackIncrementChanged(long increment) {
   }

   public void onSeekForwardIncrementChanged(long increment) {
   }

   @Override
   public void onShuffleModeEnabledChanged(boolean active) {
   }

   @Override
   public void onSkipSilenceEnabledChanged(boolean active) {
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

   /**
    * Only the fact of a change is passed on; the Tracks object is checked for null and then
    * dropped.
    */
   @Override
   public void onTracksChanged(Tracks pistes) {
      pistes.getClass();
      this.moteur.ecouteur.pistesChangees();
   }

   @Override
   public void onVideoSizeChanged(VideoSize taille) {
      taille.getClass();
      // Sizes with a width of zero or less, such as 0x0, never reach tailles; the height is passed
      // on unchecked.
      if (taille.width > 0) {
         this.moteur.tailles.noter(taille.width, taille.height);
      }

   }

   @Override
   public void onVolumeChanged(float volume) {
   }

   @Override
   @Deprecated
   public void onCues(List sousTitres) {
   }

   @Override
   public void onPositionDiscontinuity(Player.PositionInfo ancienne, Player.PositionInfo nouvelle, int raison) {
   }
}
