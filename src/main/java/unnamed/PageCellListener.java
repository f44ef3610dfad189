/*
 * Two-argument callback of the TV page for the guide page: kind 3 reads the guide proposals of a
 * channel, any other kind applies the guide tried for it.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageGuidePanneauKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PageCellListener implements Function2 {
    public final TvPage page;
    public final byte kind;

    public PageCellListener(TvPage page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object item, Object second) {
        if (kind == 3) {
            return TvPageGuidePanneauKt.guidePasBon(page, (CatalogItem) item, (Function0) second);
        }
        return TvPageGuidePanneauKt.essaiApplique(page, (CatalogItem) item, (EpgManager.GuideEssai) second);
    }
}
