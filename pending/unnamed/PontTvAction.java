/*
 * Zero-argument action that asks a PontTv for one of six queries, with kind choosing which; any
 * kind outside 0 to 4 lists categories.
 */
package unnamed;

import com.quavolix.app.telecommande.PontTv;
import kotlin.jvm.functions.Function0;

public final class PontTvAction implements Function0 {

   public final byte kind;
   public final PontTv tv;


   public PontTvAction(PontTv tv, byte kind) {
      this.kind = kind;
      this.tv = tv;
   }

   @Override
   public final Object invoke() {
      byte kind = this.kind;
      PontTv tv = this.tv;
      switch(kind) {
      case 0:
         return PontTv.currentState(tv);
      case 1:
         return PontTv.currentPrograms(tv);
      case 2:
         return PontTv.playerState(tv);
      case 3:
         return PontTv.listChannels(tv);
      case 4:
         return PontTv.channelInfos(tv);
      default:
         return PontTv.listCategories(tv);
      }
   }
}
