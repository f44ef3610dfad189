/*
 * Posts one of two full-screen EPG updates for a TvPage as a Runnable. Which update runs is fixed
 * by the constructor used, not by an argument. The page, the item and the list are captured and
 * passed unchanged when run executes.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPagePleinEcranEpgKt;

import java.util.List;

public final class EpgRunnable implements Runnable {
    public final byte kind;
    public final TvPage page;
    public final CatalogItem item;
    public final List list;

    /**
     * Item-before-list order sets kind 0, so run will show the EPG.
     */
    public EpgRunnable(TvPage page, CatalogItem item, List list) {
        this.kind = 0;
        this.page = page;
        this.item = item;
        this.list = list;
    }

    /**
     * List-before-item order sets kind 1, so run will refresh the EPG instead; only the parameter
     * order tells the two apart.
     */
    public EpgRunnable(TvPage page, List list, CatalogItem item) {
        this.kind = 1;
        this.page = page;
        this.list = list;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TvPagePleinEcranEpgKt.showEpg(this.page, this.item, this.list);
                return;
            default:
                TvPagePleinEcranEpgKt.refreshEpg(this.page, this.item, this.list);
                return;
        }
    }
}
