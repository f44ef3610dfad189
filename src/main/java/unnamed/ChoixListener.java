/*
 * Dialog click listener that passes the dialog and tapped row index, with the captured list, to
 * ChoixZapeo.choisir.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.ui.looping.menu.ChoixZapeo;

import java.util.List;

/** Runs the Zapéo entry picked in the dialog. */
public final class ChoixListener implements DialogInterface.OnClickListener {
    private final List choix;

    /**
     * The kind is taken but not kept.
     */
    public ChoixListener(List choix, byte kind) {
        this.choix = choix;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChoixZapeo.choisir(choix, dialog, which);
    }
}
