/*
 * Captures the arguments of one of two static calls so they can run later through
 * Function0.invoke. Kind 0 holds a DonneesFicheSerie call and kind 1 a PageListeLooping call;
 * item and group hold a different type for each kind.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.fiche.DonneesFicheSerie;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.ui.looping.listes.PageListeLooping;

import java.util.List;
import kotlin.jvm.functions.Function0;

public final class DeferredCall implements Function0 {

    public final byte kind;
    public final Object receiver;
    public final int index;
    public final Object item;
    public final Object group;
    public final int number;

    public DeferredCall(PageListeLooping pageListeLooping, List list, PageListeLooping.Liste liste, int index, int number) {
        this.kind = 1;
        this.receiver = pageListeLooping;
        this.item = list;
        this.group = liste;
        this.index = index;
        this.number = number;
    }

    public DeferredCall(DonneesFicheSerie donneesFicheSerie, int index, CatalogItem catalogItem, SeriesRepository.Season season, int number) {
        this.kind = 0;
        this.receiver = donneesFicheSerie;
        this.index = index;
        this.item = catalogItem;
        this.group = season;
        this.number = number;
    }

    /**
     * demanderTitresSaison takes index second, while lireSuitePage takes it fourth, after the list
     * and Liste, so the stored fields are passed in a different order per kind; swapping them
     * would pass the wrong ints.
     */
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return DonneesFicheSerie.demanderTitresSaison((DonneesFicheSerie) this.receiver, this.index, (CatalogItem) this.item, (SeriesRepository.Season) this.group, this.number);
            default:
                return PageListeLooping.lireSuitePage((PageListeLooping) this.receiver, (List) this.item, (PageListeLooping.Liste) this.group, this.index, this.number);
        }
    }
}
