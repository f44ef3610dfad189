/*
 * Turns three of this analytics listener's many callbacks into effects on one MoteurDirect2 and
 * leaves every other callback empty. Unexpected audio discontinuities increment the recalages
 * counter, and dropped video frames add to the imagesPerdues counter, both on the engine's current
 * chaine. A video decoder initialization hands the decoder name to the engine's gardienDecodeur.
 * Counters only change while the engine has a chaine, so events that arrive without one are lost,
 * not queued. Playback state, errors, first frame, tracks and video size are handled by
 * MoteurDirect2$ecouteurLecteur$1, not here.
 */
package com.quavolix.app.moteur2;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.audio.AudioSink;

import java.io.IOException;
import java.util.List;

import unnamed.ConfigPisteAudio;
import unnamed.CompteursDecodeur;
import unnamed.EcouteurAnalyse;
import unnamed.Evenements;
import unnamed.EvaluationReutilisation;
import unnamed.AttributsAudio;
import unnamed.CommandesDisponibles;
import unnamed.DonneesChargement;
import unnamed.ElementMedia;
import unnamed.FrameSize;
import unnamed.Format2;
import unnamed.GroupeSousTitres;
import unnamed.IntPair;
import unnamed.InfoPosition;
import unnamed.Lecteur;
import unnamed.Metadonnees;
import unnamed.MetadonneesMedia;
import unnamed.ParametresLecture;
import unnamed.ParametresSelectionPistes;
import unnamed.Pistes;
import unnamed.SequenceHolder;
import unnamed.SessionDrm;
import unnamed.SnapshotState;

/**
 * Holds no state of its own besides the engine reference, so every effect lands on MoteurDirect2's
 * fields.
 */
public final class MoteurDirect2$analyse$1 implements EcouteurAnalyse {
   /**
    * Engine whose chaine counters and gardienDecodeur receive the events; set once in the
    * constructor and never replaced.
    */
   final MoteurDirect2 moteur;

   /**
    * The engine is stored without a null check; a null engine only fails when an active callback
    * dereferences it.
    */
   public MoteurDirect2$analyse$1(MoteurDirect2 moteur) {
      this.moteur = moteur;
   }

   public void onAudioAttributesChanged(SnapshotState etat, AttributsAudio attributs) {
   }

   @Override
   public void onAudioCodecError(SnapshotState etat, Exception erreur) {
   }

   @Override
   @Deprecated
   public void onAudioDecoderInitialized(SnapshotState etat, String decodeur, long dureeInitialisation) {
   }

   @Override
   public void onAudioDecoderReleased(SnapshotState etat, String decodeur) {
   }

   @Override
   public void onAudioDisabled(SnapshotState etat, CompteursDecodeur compteurs) {
   }

   @Override
   public void onAudioEnabled(SnapshotState etat, CompteursDecodeur compteurs) {
   }

   @Override
   public void onAudioInputFormatChanged(SnapshotState etat, Format2 format, EvaluationReutilisation evaluation) {
   }

   @Override
   public void onAudioPositionAdvancing(SnapshotState etat, long instant) {
   }

   @Override
   public void onAudioSessionIdChanged(SnapshotState etat, int session) {
   }

   /**
    * Only AudioSink.UnexpectedDiscontinuityException counts; any other sink error is ignored here
    * and does not reach the engine.
    */
   @Override
   public void onAudioSinkError(SnapshotState etat, Exception erreur) {
      // Null arguments throw NullPointerException here, before any counter is touched.
      etat.getClass();
      erreur.getClass();
      // une discontinuité inattendue du son compte comme un recalage
      if (erreur instanceof AudioSink.UnexpectedDiscontinuityException) {
         // The field is read once so the null test and the increment act on the same object even
         // if the engine swaps its chaine in between; each discontinuity adds exactly 1.
         MoteurDirect2.Chaine chaine = this.moteur.chaine;
         if (chaine != null) {
            chaine.setRecalages(chaine.getRecalages() + 1);
         }
      }

   }

   @Override
   public void onAudioTrackInitialized(SnapshotState etat, ConfigPisteAudio config) {
   }

   @Override
   public void onAudioTrackReleased(SnapshotState etat, ConfigPisteAudio config) {
   }

   /**
    * Underruns are not counted as recalages; only the sink discontinuity above is.
    */
   @Override
   public void onAudioUnderrun(SnapshotState etat, int tailleTampon, long dureeTampon, long ecoule) {
   }

   @Override
   public void onAvailableCommandsChanged(SnapshotState etat, CommandesDisponibles commandes) {
   }

   @Override
   public void onBandwidthEstimate(SnapshotState etat, int dureeChargement, long octetsCharges, long debitEstime) {
   }

   @Override
   public void onCues(SnapshotState etat, GroupeSousTitres sousTitres) {
   }

   public void onDeviceInfoChanged(SnapshotState etat, IntPair infoAppareil) {
   }

   public void onDeviceVolumeChanged(SnapshotState etat, int volume, boolean muet) {
   }

   @Override
   public void onDownstreamFormatChanged(SnapshotState etat, DonneesChargement donnees) {
   }

   @Deprecated
   public void onDrmKeysLoaded(SnapshotState etat) {
   }

   public void onDrmKeysRemoved(SnapshotState etat) {
   }

   public void onDrmKeysRestored(SnapshotState etat) {
   }

   @Deprecated
   public void onDrmSessionAcquired(SnapshotState etat) {
   }

   public void onDrmSessionManagerError(SnapshotState etat, Exception erreur) {
   }

   public void onDrmSessionReleased(SnapshotState etat) {
   }

   @Override
   public void onDroppedSeeksWhileScrubbing(SnapshotState etat, int nombre) {
   }

   /**
    * Adds the reported count rather than 1, so the counter is a running sum: reports of 3 then 2
    * frames leave imagesPerdues 5 higher.
    */
   @Override
   public void onDroppedVideoFrames(SnapshotState etat, int images, long duree) {
      etat.getClass();
      // Same single read as in onAudioSinkError; with no current chaine the dropped frames are not
      // recorded anywhere.
      MoteurDirect2.Chaine chaine = this.moteur.chaine;
      if (chaine != null) {
         chaine.setImagesPerdues(chaine.getImagesPerdues() + images);
      }

   }

   @Override
   public void onEvents(Lecteur lecteur, Evenements evenements) {
   }

   @Override
   public void onIsLoadingChanged(SnapshotState etat, boolean chargement) {
   }

   @Override
   public void onIsPlayingChanged(SnapshotState etat, boolean enLecture) {
   }

   @Override
   public void onLoadCanceled(SnapshotState etat, SequenceHolder infoChargement, DonneesChargement donnees) {
   }

   @Override
   public void onLoadCompleted(SnapshotState etat, SequenceHolder infoChargement, DonneesChargement donnees) {
   }

   @Override
   public void onLoadError(SnapshotState etat, SequenceHolder infoChargement, DonneesChargement donnees, IOException erreur, boolean annule) {
   }

   @Override
   @Deprecated
   public void onLoadStarted(SnapshotState etat, SequenceHolder infoChargement, DonneesChargement donnees) {
   }

   @Override
   @Deprecated
   public void onLoadingChanged(SnapshotState etat, boolean chargement) {
   }

   public void onMaxSeekToPreviousPositionChanged(SnapshotState etat, long position) {
   }

   @Override
   public void onMediaItemTransition(SnapshotState etat, ElementMedia element, int raison) {
   }

   @Override
   public void onMediaMetadataChanged(SnapshotState etat, MetadonneesMedia metadonnees) {
   }

   @Override
   public void onMetadata(SnapshotState etat, Metadonnees metadonnees) {
   }

   @Override
   public void onPlayWhenReadyChanged(SnapshotState etat, boolean lancer, int raison) {
   }

   @Override
   public void onPlaybackParametersChanged(SnapshotState etat, ParametresLecture parametres) {
   }

   /**
    * Left empty: state changes reach surEtat through the player listener instead.
    */
   @Override
   public void onPlaybackStateChanged(SnapshotState etat, int etatLecture) {
   }

   @Override
   public void onPlaybackSuppressionReasonChanged(SnapshotState etat, int raison) {
   }

   /**
    * Left empty: player errors reach surErreur through the player listener, so handling them here
    * too would process each error twice.
    */
   @Override
   public void onPlayerError(SnapshotState etat, PlaybackException erreur) {
   }

   @Override
   public void onPlayerErrorChanged(SnapshotState etat, PlaybackException erreur) {
   }

   @Override
   public void onPlayerReleased(SnapshotState etat) {
   }

   @Override
   @Deprecated
   public void onPlayerStateChanged(SnapshotState etat, boolean lancer, int etatLecture) {
   }

   public void onPlaylistMetadataChanged(SnapshotState etat, MetadonneesMedia metadonnees) {
   }

   @Override
   @Deprecated
   public void onPositionDiscontinuity(SnapshotState etat, int raison) {
   }

   /**
    * Left empty: first-frame notifications are fanned out by the player listener's
    * onRenderedFirstFrame.
    */
   @Override
   public void onRenderedFirstFrame(SnapshotState etat, Object sortie, long duree) {
   }

   @Override
   public void onRendererReadyChanged(SnapshotState etat, int indexRendu, int type, boolean pret) {
   }

   @Override
   public void onRepeatModeChanged(SnapshotState etat, int mode) {
   }

   public void onSeekBackIncrementChanged(SnapshotState etat, long increment) {
   }

   public void onSeekForwardIncrementChanged(SnapshotState etat, long increment) {
   }

   @Override
   @Deprecated
   public void onSeekStarted(SnapshotState etat) {
   }

   @Override
   public void onShuffleModeChanged(SnapshotState etat, boolean active) {
   }

   @Override
   public void onSkipSilenceEnabledChanged(SnapshotState etat, boolean active) {
   }

   @Override
   public void onSurfaceSizeChanged(SnapshotState etat, int largeur, int hauteur) {
   }

   @Override
   public void onTimelineChanged(SnapshotState etat, int raison) {
   }

   @Override
   public void onTrackSelectionParametersChanged(SnapshotState etat, ParametresSelectionPistes parametres) {
   }

   /**
    * Left empty: track changes are forwarded to the engine's ecouteur by the player listener.
    */
   @Override
   public void onTracksChanged(SnapshotState etat, Pistes pistes) {
   }

   @Override
   public void onUpstreamDiscarded(SnapshotState etat, DonneesChargement donnees) {
   }

   @Override
   public void onVideoCodecError(SnapshotState etat, Exception erreur) {
   }

   /**
    * Only this four-argument overload reports to gardienDecodeur; the deprecated three-argument
    * overload and both audio decoder callbacks stay empty.
    */
   @Override
   public void onVideoDecoderInitialized(SnapshotState etat, String decodeur, long instantInitialisation, long dureeInitialisation) {
      // Both checks throw NullPointerException on null, so gardienDecodeur never receives a null
      // name.
      etat.getClass();
      decodeur.getClass();
      this.moteur.getGardienDecodeur().decodeurOuvert(decodeur);
   }

   /**
    * Deprecated overload kept empty; see the four-argument version above.
    */
   @Override
   @Deprecated
   public void onVideoDecoderInitialized(SnapshotState etat, String decodeur, long dureeInitialisation) {
   }

   @Override
   public void onVideoDecoderReleased(SnapshotState etat, String decodeur) {
   }

   @Override
   public void onVideoDisabled(SnapshotState etat, CompteursDecodeur compteurs) {
   }

   @Override
   public void onVideoEnabled(SnapshotState etat, CompteursDecodeur compteurs) {
   }

   @Override
   public void onVideoFrameProcessingOffset(SnapshotState etat, long decalageTotal, int images) {
   }

   @Override
   public void onVideoInputFormatChanged(SnapshotState etat, Format2 format, EvaluationReutilisation evaluation) {
   }

   /**
    * Left empty: video sizes are recorded by the player listener, which skips widths of zero or
    * less.
    */
   @Override
   public void onVideoSizeChanged(SnapshotState etat, FrameSize taille) {
   }

   @Override
   @Deprecated
   public void onVideoSizeChanged(SnapshotState etat, int largeur, int hauteur, int rotation, float rapport) {
   }

   @Override
   public void onVolumeChanged(SnapshotState etat, float volume) {
   }

   /**
    * Audio decoder initialization is not reported; gardienDecodeur only hears about video
    * decoders.
    */
   @Override
   public void onAudioDecoderInitialized(SnapshotState etat, String decodeur, long instantInitialisation, long dureeInitialisation) {
   }

   @Override
   @Deprecated
   public void onCues(SnapshotState etat, List sousTitres) {
   }

   public void onDrmKeysLoaded(SnapshotState etat, SessionDrm session) {
   }

   public void onDrmSessionAcquired(SnapshotState etat, int etatSession) {
   }

   @Override
   public void onLoadStarted(SnapshotState etat, SequenceHolder infoChargement, DonneesChargement donnees, int nouvelEssai) {
   }

   @Override
   public void onPositionDiscontinuity(SnapshotState etat, InfoPosition ancienne, InfoPosition nouvelle, int raison) {
   }
}
