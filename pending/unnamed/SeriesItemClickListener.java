/*
 * Forwards an adapter item click, with all its arguments, to SeriesPage. Kind 0 goes to
 * onGridItemClick; any other kind goes to onEpisodeItemClick.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.quavolix.app.ui.series.SeriesPage;

public final class SeriesItemClickListener implements AdapterView.OnItemClickListener {
   public final byte kind;
   public final SeriesPage page;

   /**
    * Kind is final, so one instance always routes to the same handler.
    */
   public SeriesItemClickListener(SeriesPage page, byte kind) {
      this.kind = kind;
      this.page = page;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      switch (this.kind) {
         case 0:
            SeriesPage.onGridItemClick(this.page, parent, view, position, id);
            break;
         default:
            SeriesPage.onEpisodeItemClick(this.page, parent, view, position, id);
      }

   }
}
