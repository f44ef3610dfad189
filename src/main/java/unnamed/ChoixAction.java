/*
 * One choice of the other-version window: switches to the channel at the given list index.
 */
package unnamed;

import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageDecodeurKt;

import kotlin.jvm.functions.Function0;

public final class ChoixAction implements Function0 {
    public final TvPage page;
    public final int index;
    public final byte kind;

    public ChoixAction(TvPage page, int index, byte kind) {
        this.page = page;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return TvPageDecodeurKt.choisirAutreVersion(page, index);
    }
}
