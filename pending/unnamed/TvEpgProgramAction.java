/*
 * Captures everything one programme row of the full-screen TV guide needs. When invoked with the
 * clicked view, it hands all eight captured values plus that view to the row handler and returns
 * its result.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.tv.TvRepository;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPagePleinEcranEpgKt;
import kotlin.jvm.functions.Function1;

public final class TvEpgProgramAction implements Function1 {
    public final CatalogItem item;
    /**
     * Boxed Long values, so start and end times may be null; they are passed through as they are,
     * with no check here.
     */
    public final Long startTime;
    public final Long endTime;
    public final boolean firstFlag;
    public final TvPage tvPage;
    public final TvRepository.EpgProgram program;
    public final boolean secondFlag;
    public final String label;

    public TvEpgProgramAction(CatalogItem item, Long startTime, Long endTime, boolean firstFlag, TvPage tvPage, TvRepository.EpgProgram program, boolean secondFlag, String label) {
        this.item = item;
        this.startTime = startTime;
        this.endTime = endTime;
        this.firstFlag = firstFlag;
        this.tvPage = tvPage;
        this.program = program;
        this.secondFlag = secondFlag;
        this.label = label;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return TvPagePleinEcranEpgKt.programRow$lambda$42$lambda$41(this.item, this.startTime, this.endTime, this.firstFlag, this.tvPage, this.program, this.secondFlag, this.label, (View) obj);
    }
}
