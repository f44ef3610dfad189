/*
 * Runnable that makes one of two screen calls later, using the activity, profile and counts
 * captured at construction. Kind 0 calls GuideExterneKt.afficherGuide, and any other kind calls
 * PagesSystemeKt.afficherPageSysteme, so one class serves both actions.
 */
package unnamed;

import com.quavolix.app.MainActivity;
import com.quavolix.app.catalog.CatalogCounts;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.hote.GuideExterneKt;
import com.quavolix.app.hote.PagesSystemeKt;

public final class GuideRunnable implements Runnable {
    public final byte kind;
    public final MainActivity activity;
    public final ConnectionProfile profile;
    public final CatalogCounts counts;


    public GuideRunnable(MainActivity mainActivity, ConnectionProfile profil, CatalogCounts stats, byte kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.profile = profil;
        this.counts = stats;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GuideExterneKt.afficherGuide(this.activity, this.profile, this.counts);
                return;
            // Every nonzero kind ends up here.
            default:
                PagesSystemeKt.afficherPageSysteme(this.activity, this.profile, this.counts);
                return;
        }
    }
}
