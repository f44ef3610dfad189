/*
 * Work-thread step of the guide progress line: reads the progress, then posts its display.
 */
package unnamed;

import com.quavolix.app.ui.common.TourAvancementGuide;
import com.quavolix.app.ui.common.SuiviGuide;
import com.quavolix.app.ui.tv.AvancementGuideTv;

/**
 * Holds the three objects the progress read needs and hands them to
 * TourAvancementGuide.lireAvancement when run; the kind byte is stored but not read here.
 */
public final class ProviderOffsetTask implements Runnable {
    public final TourAvancementGuide tour;
    public final SuiviGuide guide;
    public final AvancementGuideTv regle;
    public final byte kind;

    public ProviderOffsetTask(TourAvancementGuide tour, SuiviGuide guide, AvancementGuideTv regle, byte kind) {
        this.tour = tour;
        this.guide = guide;
        this.regle = regle;
        this.kind = kind;
    }

    @Override
    public void run() {
        // This single static call is the whole task, so the read runs on whichever thread executes
        // this runnable.
        TourAvancementGuide.lireAvancement(tour, guide, regle);
    }
}
