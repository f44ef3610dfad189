/*
 * Turns three of this analytics listener's many callbacks into effects on one MoteurDirect2 and
 * leaves every other callback empty. Unexpected audio discontinuities increment the recalages
 * counter, and dropped video frames add to the imagesPerdues counter, both on the engine's current
 * chaine. A video decoder initialization hands the decoder name to the engine's gardienDecodeur.
 * Counters only change while the engine has a chaine, so events that arrive without one are lost,
 * not queued. Playback state, errors, first frame, tracks and video size are handled by
 * EcouteurLecteurMoteur2, not here.
 */
package com.quavolix.app.moteur2;

import androidx.media3.exoplayer.drm.DrmSession;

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
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.audio.AudioSink;

import java.io.IOException;
import java.util.List;


/**
 * Holds no state of its own besides the engine reference, so every effect lands on MoteurDirect2's
 * fields.
 */
public final class AnalyseMoteur2 implements AnalyticsListener {
   /**
    * Engine whose chaine counters and gardienDecodeur receive the events; set once in the
    * constructor and never replaced.
    */
   final MoteurDirect2 moteur;

   /**
    * The engine is stored without a null check; a null engine only fails when an active callback
    * dereferences it.
    */
   public AnalyseMoteur2(MoteurDirect2 moteur) {
      this.moteur = moteur;
   }

   public void onAudioAttributesChanged(AnalyticsListener.EventTime etat, AudioAttributes attributs) {
   }

   @Override
   public void onAudioCodecError(AnalyticsListener.EventTime etat, Exception erreur) {
   }

   @Override
   @Deprecated
   public void onAudioDecoderInitialized(AnalyticsListener.EventTime etat, String decodeur, long dureeInitialisation) {
   }

   @Override
   public void onAudioDecoderReleased(AnalyticsListener.EventTime etat, String decodeur) {
   }

   @Override
   public void onAudioDisabled(AnalyticsListener.EventTime etat, DecoderCounters compteurs) {
   }

   @Override
   public void onAudioEnabled(AnalyticsListener.EventTime etat, DecoderCounters compteurs) {
   }

   @Override
   public void onAudioInputFormatChanged(AnalyticsListener.EventTime etat, Format format, DecoderReuseEvaluation evaluation) {
   }

   @Override
   public void onAudioPositionAdvancing(AnalyticsListener.EventTime etat, long instant) {
   }

   @Override
   public void onAudioSessionIdChanged(AnalyticsListener.EventTime etat, int session) {
   }

   /**
    * Only AudioSink.UnexpectedDiscontinuityException counts; any other sink error is ignored here
    * and does not reach the engine.
    */
   @Override
   public void onAudioSinkError(AnalyticsListener.EventTime etat, Exception erreur) {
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
   public void onAudioTrackInitialized(AnalyticsListener.EventTime etat, AudioSink.AudioTrackConfig config) {
   }

   @Override
   public void onAudioTrackReleased(AnalyticsListener.EventTime etat, AudioSink.AudioTrackConfig config) {
   }

   /**
    * Underruns are not counted as recalages; only the sink discontinuity above is.
    */
   @Override
   public void onAudioUnderrun(AnalyticsListener.EventTime etat, int tailleTampon, long dureeTampon, long ecoule) {
   }

   @Override
   public void onAvailableCommandsChanged(AnalyticsListener.EventTime etat, Player.Commands commandes) {
   }

   @Override
   public void onBandwidthEstimate(AnalyticsListener.EventTime etat, int dureeChargement, long octetsCharges, long debitEstime) {
   }

   @Override
   public void onCues(AnalyticsListener.EventTime etat, CueGroup sousTitres) {
   }

   public void onDeviceInfoChanged(AnalyticsListener.EventTime etat, DeviceInfo infoAppareil) {
   }

   public void onDeviceVolumeChanged(AnalyticsListener.EventTime etat, int volume, boolean muet) {
   }

   @Override
   public void onDownstreamFormatChanged(AnalyticsListener.EventTime etat, MediaLoadData donnees) {
   }

   @Deprecated
   public void onDrmKeysLoaded(AnalyticsListener.EventTime etat) {
   }

   public void onDrmKeysRemoved(AnalyticsListener.EventTime etat) {
   }

   public void onDrmKeysRestored(AnalyticsListener.EventTime etat) {
   }

   @Deprecated
   public void onDrmSessionAcquired(AnalyticsListener.EventTime etat) {
   }

   public void onDrmSessionManagerError(AnalyticsListener.EventTime etat, Exception erreur) {
   }

   public void onDrmSessionReleased(AnalyticsListener.EventTime etat) {
   }

   @Override
   public void onDroppedSeeksWhileScrubbing(AnalyticsListener.EventTime etat, int nombre) {
   }

   /**
    * Adds the reported count rather than 1, so the counter is a running sum: reports of 3 then 2
    * frames leave imagesPerdues 5 higher.
    */
   @Override
   public void onDroppedVideoFrames(AnalyticsListener.EventTime etat, int images, long duree) {
      etat.getClass();
      // Same single read as in onAudioSinkError; with no current chaine the dropped frames are not
      // recorded anywhere.
      MoteurDirect2.Chaine chaine = this.moteur.chaine;
      if (chaine != null) {
         chaine.setImagesPerdues(chaine.getImagesPerdues() + images);
      }

   }

   @Override
   public void onEvents(Player lecteur, AnalyticsListener.Events evenements) {
   }

   @Override
   public void onIsLoadingChanged(AnalyticsListener.EventTime etat, boolean chargement) {
   }

   @Override
   public void onIsPlayingChanged(AnalyticsListener.EventTime etat, boolean enLecture) {
   }

   @Override
   public void onLoadCanceled(AnalyticsListener.EventTime etat, LoadEventInfo infoChargement, MediaLoadData donnees) {
   }

   @Override
   public void onLoadCompleted(AnalyticsListener.EventTime etat, LoadEventInfo infoChargement, MediaLoadData donnees) {
   }

   @Override
   public void onLoadError(AnalyticsListener.EventTime etat, LoadEventInfo infoChargement, MediaLoadData donnees, IOException erreur, boolean annule) {
   }

   @Override
   @Deprecated
   public void onLoadStarted(AnalyticsListener.EventTime etat, LoadEventInfo infoChargement, MediaLoadData donnees) {
   }

   @Override
   @Deprecated
   public void onLoadingChanged(AnalyticsListener.EventTime etat, boolean chargement) {
   }

   public void onMaxSeekToPreviousPositionChanged(AnalyticsListener.EventTime etat, long position) {
   }

   @Override
   public void onMediaItemTransition(AnalyticsListener.EventTime etat, MediaItem element, int raison) {
   }

   @Override
   public void onMediaMetadataChanged(AnalyticsListener.EventTime etat, MediaMetadata metadonnees) {
   }

   @Override
   public void onMetadata(AnalyticsListener.EventTime etat, Metadata metadonnees) {
   }

   @Override
   public void onPlayWhenReadyChanged(AnalyticsListener.EventTime etat, boolean lancer, int raison) {
   }

   @Override
   public void onPlaybackParametersChanged(AnalyticsListener.EventTime etat, PlaybackParameters parametres) {
   }

   /**
    * Left empty: state changes reach surEtat through the player listener instead.
    */
   @Override
   public void onPlaybackStateChanged(AnalyticsListener.EventTime etat, int etatLecture) {
   }

   @Override
   public void onPlaybackSuppressionReasonChanged(AnalyticsListener.EventTime etat, int raison) {
   }

   /**
    * Left empty: player errors reach surErreur through the player listener, so handling them here
    * too would process each error twice.
    */
   @Override
   public void onPlayerError(AnalyticsListener.EventTime etat, PlaybackException erreur) {
   }

   @Override
   public void onPlayerErrorChanged(AnalyticsListener.EventTime etat, PlaybackException erreur) {
   }

   @Override
   public void onPlayerReleased(AnalyticsListener.EventTime etat) {
   }

   @Override
   @Deprecated
   public void onPlayerStateChanged(AnalyticsListener.EventTime etat, boolean lancer, int etatLecture) {
   }

   public void onPlaylistMetadataChanged(AnalyticsListener.EventTime etat, MediaMetadata metadonnees) {
   }

   @Override
   @Deprecated
   public void onPositionDiscontinuity(AnalyticsListener.EventTime etat, int raison) {
   }

   /**
    * Left empty: first-frame notifications are fanned out by the player listener's
    * onRenderedFirstFrame.
    */
   @Override
   public void onRenderedFirstFrame(AnalyticsListener.EventTime etat, Object sortie, long duree) {
   }

   @Override
   public void onRendererReadyChanged(AnalyticsListener.EventTime etat, int indexRendu, int type, boolean pret) {
   }

   @Override
   public void onRepeatModeChanged(AnalyticsListener.EventTime etat, int mode) {
   }

   public void onSeekBackIncrementChanged(AnalyticsListener.EventTime etat, long increment) {
   }

   public void onSeekForwardIncrementChanged(AnalyticsListener.EventTime etat, long increment) {
   }

   @Override
   @Deprecated
   public void onSeekStarted(AnalyticsListener.EventTime etat) {
   }

   @Override
   public void onShuffleModeChanged(AnalyticsListener.EventTime etat, boolean active) {
   }

   @Override
   public void onSkipSilenceEnabledChanged(AnalyticsListener.EventTime etat, boolean active) {
   }

   @Override
   public void onSurfaceSizeChanged(AnalyticsListener.EventTime etat, int largeur, int hauteur) {
   }

   @Override
   public void onTimelineChanged(AnalyticsListener.EventTime etat, int raison) {
   }

   @Override
   public void onTrackSelectionParametersChanged(AnalyticsListener.EventTime etat, TrackSelectionParameters parametres) {
   }

   /**
    * Left empty: track changes are forwarded to the engine's ecouteur by the player listener.
    */
   @Override
   public void onTracksChanged(AnalyticsListener.EventTime etat, Tracks pistes) {
   }

   @Override
   public void onUpstreamDiscarded(AnalyticsListener.EventTime etat, MediaLoadData donnees) {
   }

   @Override
   public void onVideoCodecError(AnalyticsListener.EventTime etat, Exception erreur) {
   }

   /**
    * Only this four-argument overload reports to gardienDecodeur; the deprecated three-argument
    * overload and both audio decoder callbacks stay empty.
    */
   @Override
   public void onVideoDecoderInitialized(AnalyticsListener.EventTime etat, String decodeur, long instantInitialisation, long dureeInitialisation) {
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
   public void onVideoDecoderInitialized(AnalyticsListener.EventTime etat, String decodeur, long dureeInitialisation) {
   }

   @Override
   public void onVideoDecoderReleased(AnalyticsListener.EventTime etat, String decodeur) {
   }

   @Override
   public void onVideoDisabled(AnalyticsListener.EventTime etat, DecoderCounters compteurs) {
   }

   @Override
   public void onVideoEnabled(AnalyticsListener.EventTime etat, DecoderCounters compteurs) {
   }

   @Override
   public void onVideoFrameProcessingOffset(AnalyticsListener.EventTime etat, long decalageTotal, int images) {
   }

   @Override
   public void onVideoInputFormatChanged(AnalyticsListener.EventTime etat, Format format, DecoderReuseEvaluation evaluation) {
   }

   /**
    * Left empty: video sizes are recorded by the player listener, which skips widths of zero or
    * less.
    */
   @Override
   public void onVideoSizeChanged(AnalyticsListener.EventTime etat, VideoSize taille) {
   }

   @Override
   @Deprecated
   public void onVideoSizeChanged(AnalyticsListener.EventTime etat, int largeur, int hauteur, int rotation, float rapport) {
   }

   @Override
   public void onVolumeChanged(AnalyticsListener.EventTime etat, float volume) {
   }

   /**
    * Audio decoder initialization is not reported; gardienDecodeur only hears about video
    * decoders.
    */
   @Override
   public void onAudioDecoderInitialized(AnalyticsListener.EventTime etat, String decodeur, long instantInitialisation, long dureeInitialisation) {
   }

   @Override
   @Deprecated
   public void onCues(AnalyticsListener.EventTime etat, List sousTitres) {
   }

   public void onDrmKeysLoaded(AnalyticsListener.EventTime etat, DrmSession session) {
   }

   public void onDrmSessionAcquired(AnalyticsListener.EventTime etat, int etatSession) {
   }

   @Override
   public void onLoadStarted(AnalyticsListener.EventTime etat, LoadEventInfo infoChargement, MediaLoadData donnees, int nouvelEssai) {
   }

   @Override
   public void onPositionDiscontinuity(AnalyticsListener.EventTime etat, Player.PositionInfo ancienne, Player.PositionInfo nouvelle, int raison) {
   }
}
