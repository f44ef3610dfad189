/*
 * Adapts one GuidePage handler to Function1; kind chooses which static handler receives the
 * page and the argument.
 */
package unnamed;

import com.quavolix.app.ui.marvin.guide.GuidePage;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class GuidePageCallback implements Function1 {

   public final byte kind;
   public final GuidePage page;


   public GuidePageCallback(GuidePage page, byte kind) {
      this.kind = kind;
      this.page = page;
   }

   @Override
   public final Object invoke(Object arg) {
      byte kind = this.kind;
      GuidePage page = this.page;
      // Kinds 0 to 2 cast the argument to Boolean, Function0 or Integer; any other kind expects
      // a Runnable, and a mismatch throws ClassCastException.
      switch(kind) {
      case 0:
         return GuidePage.handleFlag(page, (Boolean)arg);
      case 1:
         return GuidePage.handleAction(page, (Function0)arg);
      case 2:
         return GuidePage.handleIndex(page, (Integer)arg);
      default:
         return GuidePage.handleRunnable(page, (Runnable)arg);
      }
   }
}
