/*
 * Ties a global focus listener to the attachment of a view. The listener is added to the view tree
 * observer on attach and removed on detach, and detaching also releases the page.
 */
package com.quavolix.app.ui.marvin.guide;

import android.view.View;
import android.view.ViewTreeObserver;

public final class GuidePageAttachListener implements View.OnAttachStateChangeListener {

    final ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    final GuidePage page;

    public GuidePageAttachListener(
            ViewTreeObserver.OnGlobalFocusChangeListener focusListener,
            GuidePage page) {
        this.focusListener = focusListener;
        this.page = page;
    }

    // ---------------------------------------------------------------------------
    // View.OnAttachStateChangeListener
    // ---------------------------------------------------------------------------

    @Override
    public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        v.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        // When the page asks to be kept, it survives detachment, and a later attach adds the
        // listener again.
        if (!page.getKeepWhileDetached()) {
            page.release();
        }
    }
}
