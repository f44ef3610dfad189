/*
 * Host-thread step of the guide progress line: shows the progress read, then schedules the next
 * round.
 */
package unnamed;

import com.quavolix.app.epgcore.GuideLiveStatus;
import com.quavolix.app.ui.common.TourAvancementGuide;
import com.quavolix.app.ui.common.SuiviGuide;
import com.quavolix.app.ui.tv.AvancementGuideTv;

public final class AfficherProgressionTask implements Runnable {
    public final SuiviGuide guide;
    public final AvancementGuideTv regle;
    public final GuideLiveStatus.Progression progression;
    public final boolean rattache;
    public final TourAvancementGuide tour;

    public AfficherProgressionTask(SuiviGuide guide, AvancementGuideTv regle, GuideLiveStatus.Progression progression, boolean rattache, TourAvancementGuide tour) {
        this.guide = guide;
        this.regle = regle;
        this.progression = progression;
        this.rattache = rattache;
        this.tour = tour;
    }

    @Override
    public void run() {
        TourAvancementGuide.afficher(guide, regle, progression, rattache, tour);
    }
}
