/*
 * Passes a pick in a dialog list on to PropositionAutreVersion, together with the BoolBox flag and
 * the choices list given at construction, the dialog and the index of the picked row.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.decodeur.PropositionAutreVersion;

import java.util.List;

/** A pick in the other-version list: kind 0 to PropositionAutreVersion.choisirItem, 1 to choisirItemAlternatif. */
public final class ItemClickListener implements DialogInterface.OnClickListener {
    private final BoolBox fait;
    private final List choix;
    private final byte kind;

    public ItemClickListener(BoolBox fait, List choix, byte kind) {
        this.fait = fait;
        this.choix = choix;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only kind 0 picks choisirItem; every other value goes to choisirItemAlternatif. which is
        // the row index the dialog reports, passed on as is.
        if (kind == 0) {
            PropositionAutreVersion.choisirItem(fait, choix, dialog, which);
        } else {
            PropositionAutreVersion.choisirItemAlternatif(fait, choix, dialog, which);
        }
    }
}
