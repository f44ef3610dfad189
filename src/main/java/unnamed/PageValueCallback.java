/*
 * A one-value callback of the series page's filters, chosen by id: 2 applies a sort, any other id
 * a year.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogSort;
import com.quavolix.app.ui.series.SeriesFiltresKt;
import com.quavolix.app.ui.series.SeriesPage;

import kotlin.jvm.functions.Function1;

public final class PageValueCallback implements Function1 {
    public final byte id;
    public final SeriesPage page;

    public PageValueCallback(SeriesPage page, byte id) {
        this.id = id;
        this.page = page;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        if (this.id == 2) {
            return SeriesFiltresKt.applySortChoice(this.page, (CatalogSort) value);
        }
        return SeriesFiltresKt.applyYearChoice(this.page, (String) value);
    }
}
