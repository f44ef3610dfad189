/*
 * Closing the other-version window without a choice: the refusal is reported for the channel.
 */
package unnamed;

import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageDecodeurKt;

import kotlin.jvm.functions.Function0;

public final class ChoixCallback implements Function0 {
    public final byte kind;
    public final TvPage page;
    public final boolean enLecture;

    public ChoixCallback(byte kind, TvPage page, boolean enLecture) {
        this.kind = kind;
        this.page = page;
        this.enLecture = enLecture;
    }

    @Override
    public Object invoke() {
        return TvPageDecodeurKt.refuserAutreVersion(page, enLecture);
    }
}
