/*
 * Defers one of three ReplayMarvinPage static calls on the stored page: which 0 calls
 * apresLectureTerminee, 1 calls decalageHorloge and any other value calls focusBandeau. The result
 * is returned unchanged as an Object.
 */
package unnamed;

import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage;
import kotlin.jvm.functions.Function0;

public final class ReplayMarvinPageGetter implements Function0 {
    public ReplayMarvinPageGetter(ReplayMarvinPage page, byte which) {
        this.which = which;
        this.page = page;
    }

    @Override
    public final Object invoke() {
        switch (this.which) {
            case 0:
                return ReplayMarvinPage.apresLectureTerminee(this.page);
            case 1:
                return ReplayMarvinPage.decalageHorloge(this.page);
            default:
                return ReplayMarvinPage.focusBandeau(this.page);
        }
    }

    public final byte which;
    public final ReplayMarvinPage page;
}
