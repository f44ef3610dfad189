/*
 * Hands a dialog's dismissal to one of two static handlers in PropositionAutreVersion, passing on
 * the BoolBox flag and the Function0 given at construction along with the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.decodeur.PropositionAutreVersion;

import kotlin.jvm.functions.Function0;

/** The other-version list closing: kind 0 to PropositionAutreVersion.annulerSiAucunChoix, 1 to annulerSiAucunChoixAlternatif. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    private final BoolBox fait;
    private final Function0 dejaTrace;
    private final byte kind;

    public DismissListener(BoolBox fait, Function0 dejaTrace, byte kind) {
        this.fait = fait;
        this.dejaTrace = dejaTrace;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only kind 0 picks annulerSiAucunChoix; every other value, not just 1, goes to
        // annulerSiAucunChoixAlternatif.
        if (kind == 0) {
            PropositionAutreVersion.annulerSiAucunChoix(fait, dejaTrace, dialog);
        } else {
            PropositionAutreVersion.annulerSiAucunChoixAlternatif(fait, dejaTrace, dialog);
        }
    }
}
