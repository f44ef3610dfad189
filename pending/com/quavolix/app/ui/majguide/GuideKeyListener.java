/*
 * Forwards every key event to PageMiseAJourGuide.Page.consommerFleches and returns its result, so
 * the key is consumed exactly when that method returns true.
 */
package com.quavolix.app.ui.majguide;

import android.view.KeyEvent;
import android.view.View;

/**
 * Délègue le traitement des touches à {@link PageMiseAJourGuide.Page#consommerFleches}.
 */
public final class GuideKeyListener implements View.OnKeyListener {

    @Override
    public final boolean onKey(View vue, int touche, KeyEvent touch) {
        return PageMiseAJourGuide.Page.consommerFleches(vue, touche, touch);
    }
}
