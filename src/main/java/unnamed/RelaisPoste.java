package unnamed;

import android.view.View;

import com.quavolix.app.ui.looping.RepereZapeo;
import com.quavolix.app.ui.looping.RepereZapeoAttache;

/** Once the view is attached, places the Zapéo marker on the focus it holds. */
public final class RelaisPoste implements Runnable {
    private final RepereZapeo repere;
    private final View vue;

    public RelaisPoste(RepereZapeo repere, View vue, byte kind) {
        this.repere = repere;
        this.vue = vue;
    }

    @Override
    public void run() {
        RepereZapeoAttache.onViewAttachedToWindow(repere, vue);
    }
}
