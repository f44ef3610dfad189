/*
 * Runnable that performs one of three GuidePage operations, chosen by kind: 0 runs
 * runPostedAction, 1 runs runPostedUpdate, and any other value runs
 * GuidePageActionsKt.onPlaybackFinished, each on the stored page.
 */
package unnamed;

import com.quavolix.app.ui.marvin.guide.GuidePage;
import com.quavolix.app.ui.marvin.guide.GuidePageActionsKt;

public final class GuidePageTask implements Runnable {
    public final byte kind;
    public final GuidePage page;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GuidePage.runPostedAction(this.page);
                return;
            case 1:
                GuidePage.runPostedUpdate(this.page);
                return;
            default:
                GuidePageActionsKt.onPlaybackFinished(this.page);
                return;
        }
    }

    public GuidePageTask(GuidePage page, byte kind) {
        this.kind = kind;
        this.page = page;
    }
}
