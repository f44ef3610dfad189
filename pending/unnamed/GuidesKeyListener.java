/*
 * Routes key events on the channel-guide page to one of three handlers, chosen by the kind byte
 * fixed at construction. The handler's boolean result is returned, telling Android whether the key
 * was consumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.quavolix.app.ui.guides.FicheMesChainesGuidesKt;
import com.quavolix.app.ui.guides.PageMesChainesGuides;

public final class GuidesKeyListener implements View.OnKeyListener {
    /**
     * 0 handles button keys in the fiche, and 1 handles keys in the list. Every other value
     * handles keys in the filters.
     */
    public final byte kind;
    public final PageMesChainesGuides guides;

    public GuidesKeyListener(PageMesChainesGuides guides, byte kind) {
        this.kind = kind;
        this.guides = guides;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (this.kind) {
            case 0:
                return FicheMesChainesGuidesKt.gererToucheBouton(this.guides, view, keyCode, event);
            case 1:
                return PageMesChainesGuides.gererToucheListe(this.guides, view, keyCode, event);
            default:
                return PageMesChainesGuides.gererToucheFiltres(this.guides, view, keyCode, event);
        }
    }
}
