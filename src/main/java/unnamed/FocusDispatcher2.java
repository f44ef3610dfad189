/*
 * Forwards each focus change, together with a stored accent colour, to one of two styling routines
 * chosen by kind: 0 goes to BoutonAutreInfos.couleurFocus, and any other value goes to
 * CrayonTitre.couleurFocus.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.common.BoutonAutreInfos;
import com.quavolix.app.ui.common.CrayonTitre;

public final class FocusDispatcher2 implements View.OnFocusChangeListener {
    public final byte kind;
    public final int accent;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0:
                BoutonAutreInfos.couleurFocus(this.accent, view, hasFocus);
                break;
            default:
                CrayonTitre.couleurFocus(this.accent, view, hasFocus);
                break;
        }
    }

    /**
     * The constructor takes accent first and kind second, the reverse of the field order.
     */
    public FocusDispatcher2(int accent, byte kind) {
        this.kind = kind;
        this.accent = accent;
    }
}
