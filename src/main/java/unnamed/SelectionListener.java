/*
 * One item-selection listener serving two kinds of target. For kind 0 the target is a
 * ListPopupWindow; for any other kind it is a SearchView. onItemSelected casts the target
 * accordingly, so a mismatched target throws ClassCastException.
 */
package unnamed;

import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.ListPopupWindow;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

public final class SelectionListener implements AdapterView.OnItemSelectedListener {
   public final byte kind;
   public final Object target;

   public SelectionListener(Object target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   private final void onNothingSelectedPopup(AdapterView parent) {
   }

   private final void onNothingSelectedSearch(AdapterView parent) {
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      byte kind = this.kind;
      Object target = this.target;
      switch (kind) {
         case 0:
            // Position -1 means no row, so the selection state is left as it is. For a real row
            // with a drop-down list present, the list's selection is shown again.
            if (position != -1) {
               DropDownListView list = ((ListPopupWindow)target).dropDownList;
               if (list != null) {
                  list.setListSelectionHidden(false);
               }
            }
            break;
         default:
            ((SearchView)target).n(position);
      }

   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
      // Neither kind reacts when nothing is selected.
      byte kind = this.kind;
   }
}
