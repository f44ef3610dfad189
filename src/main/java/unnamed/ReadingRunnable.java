/*
 * The two halves of one read of the home status row: reading the releve (on the thread the row's
 * fil chooses), then applying it on the main thread.
 */
package unnamed;

import com.quavolix.app.ui.common.BarreEtatAccueil;
import com.quavolix.app.ui.common.RegleBarreEtat;

public final class ReadingRunnable implements Runnable {
    private final Runnable tour;
    private final BarreEtatAccueil accueil;
    private final RegleBarreEtat.Releve releve;
    public final byte kind;

    /** Read step. */
    public ReadingRunnable(Runnable tour, BarreEtatAccueil accueil, byte kind) {
        this.tour = tour;
        this.accueil = accueil;
        this.releve = null;
        this.kind = kind;
    }

    /** Apply step; a null releve is a failed read. */
    public ReadingRunnable(BarreEtatAccueil accueil, RegleBarreEtat.Releve releve, byte kind) {
        this.tour = null;
        this.accueil = accueil;
        this.releve = releve;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (tour != null) {
            BarreEtatAccueil.lireReleve(tour, accueil);
        } else {
            BarreEtatAccueil.finLecture(accueil, releve);
        }
    }
}
