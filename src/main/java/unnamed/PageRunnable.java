/*
 * Each instance captures a page and a kind. run casts the page to ReplayPage for kinds 1 to 3, or
 * to TvPage for kind 4, and calls one static function whose result is not used. Unlike
 * PageCallbackListener, unknown kinds are rejected with IllegalStateException, but only when run
 * executes.
 */
package unnamed;

import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.replay.ReplayPageFiltresKt;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.RapportsMoteurTv;

/** Posted work of the pages, told apart by its kind; each runs its page's entry point. */
public final class PageRunnable implements Runnable {
    private final Object page;
    private final byte kind;

    public PageRunnable(Object page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 1:
                ReplayPageFiltresKt.refocusProgram((ReplayPage) this.page);
                break;
            case 2:
                ReplayPageFiltresKt.refocusSelectedProgram((ReplayPage) this.page);
                break;
            case 3:
                ReplayPageFiltresKt.invalidateChannelList((ReplayPage) this.page);
                break;
            case 4:
                RapportsMoteurTv.montrerAideApercu((TvPage) this.page);
                break;
            // An unknown kind is accepted by the constructor and throws only from run.
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
