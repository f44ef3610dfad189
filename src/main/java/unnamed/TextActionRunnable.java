/*
 * Defers one of four actions on a single TextView so it can be posted as a Runnable: kind 0 calls
 * CrayonTitre.relayout, 1 TvPageAideKt.retirerAideDeParent, 2 TvPageAideKt.estomperAide, and any
 * other value VodLoopingAlternatifKt.removeMention.
 */
package unnamed;

import android.widget.TextView;

import com.quavolix.app.ui.common.CrayonTitre;
import com.quavolix.app.ui.tv.TvPageAideKt;
import com.quavolix.app.vod.player.VodLoopingAlternatifKt;

public final class TextActionRunnable implements Runnable {
    public final byte kind;
    public final TextView view;

    public TextActionRunnable(TextView view, byte kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CrayonTitre.relayout(this.view);
                return;
            case 1:
                TvPageAideKt.retirerAideDeParent(this.view);
                return;
            case 2:
                TvPageAideKt.estomperAide(this.view);
                return;
            // Every byte other than 0, 1 and 2 lands here, negatives included.
            default:
                VodLoopingAlternatifKt.removeMention(this.view);
                return;
        }
    }
}
