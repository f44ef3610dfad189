/*
 * Defers one of two UI calls as a Runnable, with the constructor choosing the kind. The
 * PageListeLooping constructor sets kind 0, which later calls afficherLot with the items and Lot.
 * The TvPage constructor sets kind 1, which later calls selectionnerChaine with a CatalogItem and
 * a string. The shared fields hold different types per kind and are cast in run.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.looping.listes.PageListeLooping;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageChainesKt;

import java.util.List;

public final class DeferredCallTask implements Runnable {

    public final byte kind;

    public final Object target;

    public final int position;

    public final Object item;

    /**
     * A PageListeLooping.Lot for kind 0 and a String for kind 1.
     */
    public final Object extra;

    public final int offset;

    public DeferredCallTask(PageListeLooping page, int position, List items, PageListeLooping.Lot lot, int offset) {
        this.kind = 0;
        this.target = page;
        this.position = position;
        this.item = items;
        this.extra = lot;
        this.offset = offset;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PageListeLooping.afficherLot((PageListeLooping) this.target, this.position, (List) this.item, (PageListeLooping.Lot) this.extra, this.offset);
                break;
            default:
                TvPageChainesKt.selectionnerChaine((TvPage) this.target, this.position, this.offset, (CatalogItem) this.item, (String) this.extra);
                break;
        }
    }

    public DeferredCallTask(TvPage tvPage, int position, int offset, CatalogItem catalogItem, String str) {
        this.kind = 1;
        this.target = tvPage;
        this.position = position;
        this.offset = offset;
        this.item = catalogItem;
        this.extra = str;
    }
}
