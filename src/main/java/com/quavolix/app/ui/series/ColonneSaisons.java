/*
 * A vertical layout that intercepts the down key so focus jumps from the season selector to its
 * button.
 */
package com.quavolix.app.ui.series;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colonne de gauche (sélecteur de saisons + bouton) : la flèche bas depuis le sélecteur
 * donne le focus au bouton quand celui-ci est visible.
 */
final class ColonneSaisons extends LinearLayout {
    private final View selecteur;
    private final View bouton;

    public ColonneSaisons(Context context, View selecteur, View bouton) {
        super(context);
        this.selecteur = selecteur;
        this.bouton = bouton;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only the key-down press is handled, and only while the selector holds focus and the
        // button is VISIBLE; a hidden or gone button leaves the event to the normal focus search
        // in super.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                && this.selecteur.hasFocus() && this.bouton.getVisibility() == View.VISIBLE) {
            this.bouton.requestFocus();
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }
}
