/*
 * Click listener of the title's pencil button: hands the click to CrayonTitre.cliquer.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.common.CrayonTitre;

import kotlin.jvm.functions.Function0;

public final class ClickListenerAdapter implements View.OnClickListener {
    public final Function0 onAction;
    public final byte kind;

    public ClickListenerAdapter(Function0 onAction, byte kind) {
        this.onAction = onAction;
        this.kind = kind;
    }

    @Override
    public void onClick(View vue) {
        CrayonTitre.cliquer(onAction, vue);
    }
}
