/*
 * Keeps the repère's focus listener registered only while the page is attached: attaching adds it
 * to the view's tree observer and posts RelaisPoste, and detaching removes it. surFocusAttache
 * feeds surFocus the focused view inside the attached page, or the activity's current focus when
 * the page holds none.
 */
package com.quavolix.app.ui.looping;

import android.view.View;
import android.view.ViewTreeObserver;

import unnamed.RelaisPoste;

/**
 * Branche l'écouteur de focus du repère quand la page est attachée, et le retire au détachement.
 */
public final class RepereZapeoAttache implements View.OnAttachStateChangeListener {
    final RepereZapeo repere;

    public RepereZapeoAttache(RepereZapeo repere) {
        this.repere = repere;
    }

    public static void onViewAttachedToWindow(RepereZapeo this_, View view) {
        surFocusAttache(this_, view);
    }

    private static void surFocusAttache(RepereZapeo this_, View view) {
        View viewTemporaire = view.findFocus();
        this_.surFocus(viewTemporaire == null ? this_.activity.getCurrentFocus() : viewTemporaire);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        ViewTreeObserver observer = v.getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(repere.ecouteur);
        v.post(new RelaisPoste(repere, v, (byte)26));
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        ViewTreeObserver observer = v.getViewTreeObserver();
        observer.removeOnGlobalFocusChangeListener(repere.ecouteur);
    }
}
