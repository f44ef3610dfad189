/*
 * Runs one of two TonightPage tasks on whatever thread executes this Runnable: action 0 computes
 * the guide, and any other action looks for the first row.
 */
package unnamed;

import com.quavolix.app.ui.tonight.TonightPage;

public final class TonightPageRunner implements Runnable {
    public final byte action;
    public final TonightPage page;

    public TonightPageRunner(TonightPage tonightPage, byte b) {
        this.action = b;
        this.page = tonightPage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte action = this.action;
        TonightPage tonightPage = this.page;
        switch (action) {
            case 0:
                TonightPage.calculerGuide(tonightPage);
                return;
            // Any action value other than 0 ends up here, not only 1.
            default:
                TonightPage.chercherPremiereLigne(tonightPage);
                return;
        }
    }
}
