/*
 * Forwards a dialog's dismiss callback to one of two EpgPageChainesKt handlers, chosen by kind,
 * passing the fixed EpgPage and the dismissed dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.epg.EpgPageChainesKt;

public final class DismissDispatcher2 implements DialogInterface.OnDismissListener {
    public final byte kind;
    public final EpgPage page;

    public DismissDispatcher2(EpgPage epgPage, byte kind) {
        this.kind = kind;
        this.page = epgPage;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        byte kind = this.kind;
        EpgPage epgPage = this.page;
        // Only kind 0 selects handleDismiss; every other value goes to handleAlternateDismiss.
        switch (kind) {
            case 0:
                EpgPageChainesKt.handleDismiss(epgPage, dialogInterface);
                return;
            default:
                EpgPageChainesKt.handleAlternateDismiss(epgPage, dialogInterface);
                return;
        }
    }
}
