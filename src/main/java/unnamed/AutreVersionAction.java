/*
 * Posted to the UI thread when the engine asks for another version of the channel.
 */
package unnamed;

import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageDecodeurKt;

public final class AutreVersionAction implements Runnable {
    public final byte kind;
    public final TvPage page;
    public final boolean enLecture;

    public AutreVersionAction(byte kind, TvPage page, boolean enLecture) {
        this.kind = kind;
        this.page = page;
        this.enLecture = enLecture;
    }

    @Override
    public void run() {
        TvPageDecodeurKt.proposerSurUi(page, enLecture);
    }
}
