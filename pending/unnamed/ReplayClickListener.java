/*
 * A click listener for a ReplayMarvinPage; its mode byte, fixed at construction, picks the action.
 * Mode 0 calls relancerChargement in ReplayMarvinDonneesKt, and any other mode calls the page's
 * static lancerRecherche; both receive the page and the clicked view.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.marvin.replay.ReplayMarvinDonneesKt;
import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage;

public final class ReplayClickListener implements android.view.View.OnClickListener {
    public final byte mode;
    public final ReplayMarvinPage page;

    public ReplayClickListener(ReplayMarvinPage replayMarvinPage, byte i) {
        this.mode = i;
        this.page = replayMarvinPage;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ReplayMarvinDonneesKt.relancerChargement(this.page, view);
                return;
            default:
                ReplayMarvinPage.lancerRecherche(this.page, view);
                return;
        }
    }
}
