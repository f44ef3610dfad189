/*
 * Runnable that runs one of two FicheFilmPage posted actions, chosen by kind. Kind 0 runs
 * runPostedAction, and any other value, negative ones included, runs runAlternatePostedAction.
 */
package unnamed;

import com.quavolix.app.ui.marvin.fiche.FicheFilmPage;

public final class FicheFilmTask implements Runnable {
    public final byte kind;
    public final FicheFilmPage page;

    public FicheFilmTask(FicheFilmPage ficheFilmPage, byte b) {
        this.kind = b;
        this.page = ficheFilmPage;
    }

    @Override
    public final void run() {
        byte b = this.kind;
        FicheFilmPage ficheFilmPage = this.page;
        switch (b) {
            case 0:
                FicheFilmPage.runPostedAction(ficheFilmPage);
                return;
            default:
                FicheFilmPage.runAlternatePostedAction(ficheFilmPage);
                return;
        }
    }
}
