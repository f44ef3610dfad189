/*
 * Adapts LofaReplayLecteur's static callbacks to a single Function1. The kind, fixed at
 * construction, selects which callback gets the value, cast to the type that callback expects.
 * Kinds 0, 1, 4, 5 and 7 take a Long; 2, 3, 8 and 12 take a String; 6 takes a PlaybackException; 9
 * takes a Boolean; 10 and 11 take a DecisionLofa.Panne.
 */
package unnamed;

import androidx.media3.common.PlaybackException;

import com.quavolix.app.lofareplay.DecisionLofa;
import com.quavolix.app.lofareplay.LofaReplayLecteur;
import kotlin.jvm.functions.Function1;

public final class LofaReplayDispatcher implements Function1 {
   public final byte kind;
   public final LofaReplayLecteur lecteur;

   public LofaReplayDispatcher(LofaReplayLecteur lecteur, byte kind) {
      this.kind = kind;
      this.lecteur = lecteur;
   }

   /**
    * A value of the wrong type for the kind fails with ClassCastException; the callback's return
    * value is passed back unchanged.
    */
   @Override
   public final Object invoke(Object value) {
      byte kind = this.kind;
      LofaReplayLecteur lecteur = this.lecteur;
      switch (kind) {
         case 0:
            return LofaReplayLecteur.onPositionChanged(lecteur, (Long)value);
         case 1:
            return LofaReplayLecteur.onDurationChanged(lecteur, (Long)value);
         case 2:
            return LofaReplayLecteur.onStreamUrl(lecteur, (String)value);
         case 3:
            return LofaReplayLecteur.onErrorText(lecteur, (String)value);
         case 4:
            return LofaReplayLecteur.onSeekRequested(lecteur, (Long)value);
         case 5:
            return LofaReplayLecteur.onBufferedChanged(lecteur, (Long)value);
         case 6:
            return LofaReplayLecteur.onPlaybackError(lecteur, (PlaybackException)value);
         case 7:
            return LofaReplayLecteur.onStartTime(lecteur, (Long)value);
         case 8:
            return LofaReplayLecteur.onStatusText(lecteur, (String)value);
         case 9:
            return LofaReplayLecteur.onLoadingChanged(lecteur, (Boolean)value);
         case 10:
            return LofaReplayLecteur.onPanneDetected(lecteur, (DecisionLofa.Panne)value);
         case 11:
            return LofaReplayLecteur.onPanneCleared(lecteur, (DecisionLofa.Panne)value);
         case 12:
            return LofaReplayLecteur.onTitleText(lecteur, (String)value);
         // Every kind not listed above, including negative bytes, falls through to onInfoText with
         // a String.
         default:
            return LofaReplayLecteur.onInfoText(lecteur, (String)value);
      }
   }
}
