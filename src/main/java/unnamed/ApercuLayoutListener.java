/*
 * Global layout listener of the floating preview: each layout pass places the preview again.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.quavolix.app.ui.tv.ApercuFlottant;

public final class ApercuLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ApercuFlottant apercu;
    public final byte kind;

    public ApercuLayoutListener(ApercuFlottant apercu, byte kind) {
        this.apercu = apercu;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        ApercuFlottant.placerDepuisEcoute(apercu);
    }
}
