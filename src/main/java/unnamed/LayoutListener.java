/*
 * Global layout listener of the home status row: after each layout pass the row is checked again.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.quavolix.app.ui.common.BarreEtatAccueil;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BarreEtatAccueil accueil;
    public final byte kind;

    public LayoutListener(BarreEtatAccueil accueil, byte kind) {
        this.accueil = accueil;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        BarreEtatAccueil.apresMiseEnPage(accueil);
    }
}
