/*
 * No-argument callback of the TV page for the guide page: kind 4 tells whether the page is
 * released, any other kind cancels the fullscreen controls before the guide page opens.
 */
package unnamed;

import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageGuidePanneauKt;

import kotlin.jvm.functions.Function0;

public final class TvPageActionListener implements Function0 {
    public final TvPage page;
    public final byte kind;

    public TvPageActionListener(TvPage page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 4) {
            return TvPageGuidePanneauKt.estLiberee(page);
        }
        return TvPageGuidePanneauKt.controlesAnnules(page);
    }
}
