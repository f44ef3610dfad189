/*
 * Hands the dismissal of the replay page's quality chooser back to ReplayPageFiltresKt, which
 * returns focus to the selector button unless the page was released.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.replay.ReplayPageFiltresKt;

public final class DefinitionDismissListener implements DialogInterface.OnDismissListener {
    public final byte id;
    public final ReplayPage page;
    public final Button button;

    public DefinitionDismissListener(ReplayPage page, Button button, byte id) {
        this.id = id;
        this.page = page;
        this.button = button;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        ReplayPageFiltresKt.restoreDefinitionFocus(this.page, this.button, dialog);
    }
}
