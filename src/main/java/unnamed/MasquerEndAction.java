/*
 * Each instance holds one captured object and a kind. run casts the object to the class that goes
 * with the kind and calls one static method, so the pair given to the constructor must match. Only
 * kinds 17, 23 and 24 are handled.
 */
package unnamed;

import com.quavolix.app.lecturecommune.cadence.RecalageEcran;
import com.quavolix.app.maintenance.OperationBudget;
import com.quavolix.app.ui.looping.RepereZapeo;

/** Delayed actions of several classes, told apart by their kind; each runs its owner's entry point. */
public final class MasquerEndAction implements Runnable {
    private final Object captured;
    private final byte kind;

    public MasquerEndAction(Object captured, byte kind) {
        this.captured = captured;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 17:
                OperationBudget.declencherAlarme((OperationBudget) this.captured);
                break;
            case 23:
                RecalageEcran.terminerAttente((RecalageEcran) this.captured);
                break;
            case 24:
                RepereZapeo.onPostedFocus((RepereZapeo) this.captured);
                break;
            // Other kinds are not rejected by the constructor; they throw only when run executes.
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
