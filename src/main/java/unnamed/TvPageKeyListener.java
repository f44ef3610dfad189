/*
 * Routes key events from a TvPage view to one of four handlers, chosen by the kind byte fixed at
 * construction. Each handler gets the page plus the raw view, key code and event, and its boolean
 * result is returned as the listener's consumed flag.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageGuideKt;

public final class TvPageKeyListener implements View.OnKeyListener {
    /**
     * Values 0 and 1 go to TvPage handlers and 2 to the preview handler. Any other value,
     * negatives included, falls to the category handler.
     */
    public final byte kind;
    public final TvPage page;

    public TvPageKeyListener(TvPage page, byte kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (this.kind) {
            case 0:
                return TvPage.handleKey(this.page, view, keyCode, event);
            case 1:
                return TvPage.handleSecondaryKey(this.page, view, keyCode, event);
            case 2:
                return TvPageGuideKt.handlePreviewKey(this.page, view, keyCode, event);
            default:
                return TvPageGuideKt.handleCategoryKey(this.page, view, keyCode, event);
        }
    }
}
