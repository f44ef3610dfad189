/*
 * Single Function1 that forwards to LecteurReplay. Kind 0 passes the argument as a KeyEvent to
 * handleKeyEvent; any other kind passes it as a Function0 to runAction. Either way it returns that
 * call's result.
 */
package unnamed;

import android.view.KeyEvent;

import com.quavolix.app.telephone.lecture.LecteurReplay;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class ReplayEventHandler implements Function1 {
   public final byte kind;
   public final LecteurReplay replay;

   public ReplayEventHandler(LecteurReplay replay, byte kind) {
      this.kind = kind;
      this.replay = replay;
   }

   @Override
   public final Object invoke(Object event) {
      byte kind = this.kind;
      LecteurReplay replay = this.replay;
      switch (kind) {
         case 0:
            return LecteurReplay.handleKeyEvent(replay, (KeyEvent)event);
         default:
            return LecteurReplay.runAction(replay, (Function0)event);
      }
   }
}
