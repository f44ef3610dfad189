/*
 * Forwards focus changes on a tile's view to PagePaysAGarder.onTuileFocusChanged, passing along
 * the tile and the page captured at construction.
 */
package com.quavolix.app.ui.settings.organisation;

import android.view.View;

public final class TuileFocusListener implements View.OnFocusChangeListener {
    public final PagePaysAGarder.Tuile tuile;
    public final PagePaysAGarder page;

    public TuileFocusListener(PagePaysAGarder page, PagePaysAGarder.Tuile tuile) {
        this.tuile = tuile;
        this.page = page;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // The argument order differs from the constructor: tuile comes before page here.
        PagePaysAGarder.onTuileFocusChanged(this.tuile, this.page, view, hasFocus);
    }
}
