/*
 * Binds a TvPage and one CatalogItem to one of nine item callbacks. invoke switches on the byte id
 * fixed at construction and returns the chosen callback's result unchanged. Ids 0 to 2 go to
 * MenuChaineTvKt, ids 3 to 6 to TvPageChainesKt, id 7 to TvPageGuideChoixKt and every other id to
 * TvPagePleinEcranInfosKt.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.marvin.tv.MenuChaineTvKt;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageChainesKt;
import com.quavolix.app.ui.tv.TvPageGuideChoixKt;
import com.quavolix.app.ui.tv.TvPagePleinEcranInfosKt;
import kotlin.jvm.functions.Function0;

// Runs one of the TV page's callbacks for a catalog item, chosen by id.
public final class TvPageItemTask implements Function0 {
    public final byte id;
    public final TvPage tvPage;
    /**
     * Whichever callback runs receives this item as its second argument, after the page.
     */
    public final CatalogItem catalogItem;

    public TvPageItemTask(TvPage tvPage, CatalogItem catalogItem, byte id) {
        this.id = id;
        this.tvPage = tvPage;
        this.catalogItem = catalogItem;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte b = this.id;
        CatalogItem catalogItem = this.catalogItem;
        TvPage tvPage = this.tvPage;
        switch (b) {
            case 0:
                return MenuChaineTvKt.channelMenuLambda0(tvPage, catalogItem);
            case 1:
                return MenuChaineTvKt.channelMenuLambda1(tvPage, catalogItem);
            case 2:
                return MenuChaineTvKt.channelMenuLambda2(tvPage, catalogItem);
            case 3:
                return TvPageChainesKt.channelItemLambda0(tvPage, catalogItem);
            case 4:
                return TvPageChainesKt.channelItemLambda1(tvPage, catalogItem);
            case 5:
                return TvPageChainesKt.channelItemLambda2(tvPage, catalogItem);
            case 6:
                return TvPageChainesKt.channelItemLambda3(tvPage, catalogItem);
            case 7:
                return TvPageGuideChoixKt.guideChoiceLambda(tvPage, catalogItem);
            // Any id outside 0 to 7, such as 8 or -1, runs the full-screen info callback.
            default:
                return TvPagePleinEcranInfosKt.fullScreenInfoLambda(tvPage, catalogItem);
        }
    }
}
