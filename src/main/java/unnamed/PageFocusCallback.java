/*
 * The series page's category chooser callback: applies the chosen index and category.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogCategory;
import com.quavolix.app.ui.series.SeriesFiltresKt;
import com.quavolix.app.ui.series.SeriesPage;

import kotlin.jvm.functions.Function2;

/**
 * Both arguments are cast before the call: index must be an Integer and category a
 * CatalogCategory, or ClassCastException is thrown.
 */
public final class PageFocusCallback implements Function2 {
    /**
     * Stored but never read, so every instance makes the same call whatever its id.
     */
    public final byte id;
    public final SeriesPage page;

    public PageFocusCallback(SeriesPage page, byte id) {
        this.id = id;
        this.page = page;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object index, Object category) {
        return SeriesFiltresKt.applyCategoryChoice(this.page, (Integer) index, (CatalogCategory) category);
    }
}
