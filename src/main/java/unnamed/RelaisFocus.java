/*
 * View-tree listener. Each callback forwards the old and the new focused view, either of which may
 * be null, to RepereZapeo.onGlobalFocus, together with the marker it was built with.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import com.quavolix.app.ui.looping.RepereZapeo;

/** Passes every global focus change to the Zapéo marker. */
public final class RelaisFocus implements ViewTreeObserver.OnGlobalFocusChangeListener {
    private final RepereZapeo repere;

    public RelaisFocus(RepereZapeo repere, byte kind) {
        this.repere = repere;
    }

    @Override
    public void onGlobalFocusChanged(View ancien, View nouveau) {
        RepereZapeo.onGlobalFocus(repere, ancien, nouveau);
    }
}
