/*
 * Defers a lookup on a ReplayMarvinPage until invoke is called. Mode 0 returns couleurFondJour for
 * the stored index and page, and any other mode returns couleurTexteJour. Each invoke repeats the
 * call, so no result is cached here.
 */
package unnamed;

import com.quavolix.app.ui.marvin.replay.ReplayMarvinDonneesKt;
import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage;
import kotlin.jvm.functions.Function0;

public final class ReplayValueSupplier implements Function0 {
    public final byte mode;
    public final int index;
    public final ReplayMarvinPage page;

    public ReplayValueSupplier(final int index,
                               final ReplayMarvinPage page,
                               final byte mode) {
        this.mode = mode;
        this.index = index;
        this.page = page;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return ReplayMarvinDonneesKt
                        .couleurFondJour(this.index, this.page);

            default:
                return ReplayMarvinDonneesKt
                        .couleurTexteJour(this.index, this.page);
        }
    }
}
