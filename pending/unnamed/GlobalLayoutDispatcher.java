/*
 * Lets one global-layout listener class serve four popup types; the kind fixed at construction
 * decides how target is cast and handled. Kind 0 realigns a spinner's popup helper while its
 * internal popup is hidden, then unregisters itself, so it acts only once. The other kinds stay
 * registered and react to every layout pass. They dismiss their popup when the anchor is no longer
 * laid out, visible or shown, and otherwise show it again so it follows the anchor.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.WeakHashMap;

/** Handles global layout changes for several popup owners, selected by kind. */
public final class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener {
  /**
   * 0 expects an AnchoredSpinner, 1 an AnchoredPopup, 2 a ListPopup and any other value a
   * ContextPopup; a target of the wrong type throws ClassCastException during layout.
   */
  public final byte kind;
  public final Object target;

  public GlobalLayoutDispatcher(Object target, byte i) {
    this.kind = i;
    this.target = target;
  }

  @Override
  public final void onGlobalLayout() {
    byte kind = this.kind;
    Object target = this.target;
    switch (kind) {
      case 0:
        {
          AnchoredSpinner anchoredSpinner = (AnchoredSpinner) target;
          if (!anchoredSpinner.getInternalPopup().isShowing()) {
            anchoredSpinner.popupHelper.realign(anchoredSpinner.getTextDirection(), anchoredSpinner.getTextAlignment());
          }
          // Unregistering comes after the realign check, so the spinner is handled on the first
          // layout pass only.
          ViewTreeObserver viewTreeObserver = anchoredSpinner.getViewTreeObserver();
          if (viewTreeObserver != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(this);
          }
        }
        break;
      case 1:
        {
          AnchoredPopup anchoredPopup = (AnchoredPopup) target;
          View view = anchoredPopup.anchorView;
          WeakHashMap weakHashMap = ViewTreeCache.viewMap;
          // getGlobalVisibleRect fills visibleRect and returns false when no part of the anchor is
          // on screen; in that case, or before the anchor is laid out, the popup is dismissed.
          if (!ViewAttachment.isLaidOut(view) || !view.getGlobalVisibleRect(anchoredPopup.visibleRect)) {
            anchoredPopup.dismiss();
            return;
          }
          // The position is updated before show so that the popup appears at the anchor's new
          // place.
          anchoredPopup.reposition();
          anchoredPopup.show();
        }
        break;
      case 2:
        {
          ListPopup listPopup = (ListPopup) target;
          ArrayList arrayList = listPopup.entries;
          // Stops when the popup is hidden, has no entries, or its first entry's popup is marked
          // selected; in those cases nothing is shown again.
          if (!listPopup.isShowing() || arrayList.size() <= 0 || ((ListPopupEntry) arrayList.get(0)).popup.isSelected) {
            return;
          }
          View anchorView = listPopup.anchorView;
          if (anchorView == null || !anchorView.isShown()) {
            listPopup.dismiss();
            return;
          }
          int size = arrayList.size();
          // Every entry's popup is shown again, not only the first one.
          for (int i = 0; i < size; i++) {
            ((ListPopupEntry) arrayList.get(i)).popup.show();
          }
        }
        break;
      default:
        {
          ContextPopup contextPopup = (ContextPopup) target;
          ContextMenuHelper contextMenuHelper = contextPopup.menuPopup;
          // Nothing happens while the popup is hidden or its menu helper is selected.
          if (contextPopup.isShowing() && !contextMenuHelper.isSelected) {
            View anchorView = contextPopup.anchorView;
            if (anchorView == null || !anchorView.isShown()) {
              contextPopup.dismiss();
            } else {
              contextMenuHelper.show();
            }
          }
        }
        break;
    }
  }
}
