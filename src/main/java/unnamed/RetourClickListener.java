/*
 * Tells the cursor voice whether it must keep quiet on the TV page (a window is open).
 */
package unnamed;

import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageVoixKt;

import kotlin.jvm.functions.Function0;

public final class RetourClickListener implements Function0 {
    public final TvPage page;
    public final byte kind;

    public RetourClickListener(TvPage page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return TvPageVoixKt.voixCurseurIgnoree(page);
    }
}
