/*
 * Forwards the few player events the engine acts on and leaves the rest of the listener empty.
 * State changes go to surEtat and errors to surErreur. The first rendered frame is announced to
 * the decoder guard, the optional cadence, the engine's ecouteur, SuiviFournisseur and the
 * sansImage watcher. Track changes reach ecouteur.pistesChangees, and sizes with a positive width
 * are noted in tailles. Decoder-level counters come from the separate analytics listener
 * MoteurDirect2$analyse$1.
 */
package com.quavolix.app.moteur2;

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;

import com.quavolix.app.messagesclient.SuiviFournisseur;

import java.util.List;

import unnamed.AttributsAudio;
import unnamed.CommandesDisponibles;
import unnamed.Chronologie;
import unnamed.ElementMedia;
import unnamed.EcouteurLecteur;
import unnamed.EvenementsLecteur;
import unnamed.FrameSize;
import unnamed.IntPair;
import unnamed.InfoPosition;
import unnamed.Lecteur;
import unnamed.Metadonnees;
import unnamed.MetadonneesMedia;
import unnamed.ParametresLecture;
import unnamed.ParametresSelectionPistes;
import unnamed.Pistes;
import unnamed.GroupeSousTitres;

public final class MoteurDirect2$ecouteurLecteur$1 implements EcouteurLecteur {
   final MoteurDirect2 moteur;

   public MoteurDirect2$ecouteurLecteur$1(MoteurDirect2 moteur) {
      this.moteur = moteur;
   }

   public void onAudioAttributesChanged(AttributsAudio attributs) {
   }

   @Override
   public void onAudioSessionIdChanged(int session) {
   }

   @Override
   public void onAvailableCommandsChanged(CommandesDisponibles commandes) {
   }

   @Override
   public void onCues(GroupeSousTitres sousTitres) {
   }

   public void onDeviceInfoChanged(IntPair infoAppareil) {
   }

   public void onDeviceVolumeChanged(int volume, boolean muet) {
   }

   @Override
   public void onEvents(Lecteur lecteur, EvenementsLecteur evenements) {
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
   public void onMediaItemTransition(ElementMedia element, int raison) {
   }

   @Override
   public void onMediaMetadataChanged(MetadonneesMedia metadonnees) {
   }

   @Override
   public void onMetadata(Metadonnees metadonnees) {
   }

   @Override
   public void onPlayWhenReadyChanged(boolean lancer, int raison) {
   }

   @Override
   public void onPlaybackParametersChanged(ParametresLecture parametres) {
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

   public void onPlaylistMetadataChanged(MetadonneesMedia metadonnees) {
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
   public void onTimelineChanged(Chronologie chronologie, int raison) {
   }

   @Override
   public void onTrackSelectionParametersChanged(ParametresSelectionPistes parametres) {
   }

   /**
    * Only the fact of a change is passed on; the Pistes object is checked for null and then
    * dropped.
    */
   @Override
   public void onTracksChanged(Pistes pistes) {
      pistes.getClass();
      this.moteur.ecouteur.pistesChangees();
   }

   @Override
   public void onVideoSizeChanged(FrameSize taille) {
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
   public void onPositionDiscontinuity(InfoPosition ancienne, InfoPosition nouvelle, int raison) {
   }
}
