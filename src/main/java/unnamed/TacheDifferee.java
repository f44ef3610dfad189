/*
 * Delayed hide of the "guide up to date" line, unless another message replaced it meanwhile.
 */
package unnamed;

import android.widget.TextView;

import com.quavolix.app.ui.common.LigneAvancementGuideKt;
import com.quavolix.app.ui.common.SuiviGuide;

public final class TacheDifferee implements Runnable {
    public final SuiviGuide guide;
    public final TextView vue;
    public final byte kind;

    public TacheDifferee(SuiviGuide guide, TextView vue, byte kind) {
        this.guide = guide;
        this.vue = vue;
        this.kind = kind;
    }

    @Override
    public void run() {
        LigneAvancementGuideKt.cacherSiFini(guide, vue);
    }
}
