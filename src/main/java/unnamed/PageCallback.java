/*
 * A no-argument callback of the series page's filters, chosen by id: 4 reloads the categories
 * after an organisation change, 5 gives the current category index, 6 the current year.
 */
package unnamed;

import com.quavolix.app.ui.series.SeriesFiltresKt;
import com.quavolix.app.ui.series.SeriesPage;

import kotlin.jvm.functions.Function0;

public final class PageCallback implements Function0 {
    public final byte id;
    public final SeriesPage page;

    public PageCallback(SeriesPage page, byte id) {
        this.id = id;
        this.page = page;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.id) {
            case 4:
                return SeriesFiltresKt.loadCategoriesIfActive(this.page);
            case 5:
                return SeriesFiltresKt.categoryIndex(this.page);
            default:
                return SeriesFiltresKt.currentYear(this.page);
        }
    }
}
