/*
 * Adapts one GuidePage handler to ActionCallback; kind chooses which static handler receives the
 * page and the argument.
 */
package unnamed;

import com.quavolix.app.ui.marvin.guide.GuidePage;

public final class GuidePageCallback implements ActionCallback {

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
      // Kinds 0 to 2 cast the argument to Boolean, ClickAction or Integer; any other kind expects
      // a Runnable, and a mismatch throws ClassCastException.
      switch(kind) {
      case 0:
         return GuidePage.handleFlag(page, (Boolean)arg);
      case 1:
         return GuidePage.handleAction(page, (ClickAction)arg);
      case 2:
         return GuidePage.handleIndex(page, (Integer)arg);
      default:
         return GuidePage.handleRunnable(page, (Runnable)arg);
      }
   }
}
