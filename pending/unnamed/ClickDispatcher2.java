/*
 * Routes a view click, with the stored Function1 and position, to one of four static handlers
 * chosen by kind. Kind 0 goes to Lignes, 1 to RangeeActeurs, 2 to RangeeFiche.onEntryClick, and
 * any other value to RangeeFiche.onActionClick.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.telephone.reglages.Lignes;
import com.quavolix.app.ui.looping.fiche.RangeeActeurs;
import com.quavolix.app.ui.marvin.fiche.RangeeFiche;
import kotlin.jvm.functions.Function1;

public final class ClickDispatcher2 implements View.OnClickListener {
   public final byte kind;
   public final Function1 target;
   /**
    * The position is captured when the listener is built, so the handler gets the row this
    * listener was bound to.
    */
   public final int position;

   public ClickDispatcher2(Function1 target, int position, byte kind) {
      this.kind = kind;
      this.target = target;
      this.position = position;
   }

   @Override
   public final void onClick(View view) {
      byte kind = this.kind;
      int position = this.position;
      Function1 target = this.target;
      switch (kind) {
         case 0:
            Lignes.onLineClick(target, position, view);
            break;
         case 1:
            RangeeActeurs.onActorClick(target, position, view);
            break;
         case 2:
            RangeeFiche.onEntryClick(target, position, view);
            break;
         default:
            RangeeFiche.onActionClick(target, position, view);
      }

   }
}
