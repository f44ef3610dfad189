/*
 * Runnable that runs one of two PleinEcranDirect actions on the captured screen, so a single class
 * can be posted for either: kind 0 calls masquerAnime, any other kind calls cacherCommandes.
 */
package unnamed;

import com.quavolix.app.telephone.pages.tv.PleinEcranDirect;

public final class PleinEcranRunnable implements Runnable {
    public final byte kind;
    public final PleinEcranDirect screen;

    public PleinEcranRunnable(PleinEcranDirect screen, byte kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PleinEcranDirect.masquerAnime(this.screen);
                return;
            default:
                PleinEcranDirect.cacherCommandes(this.screen);
                return;
        }
    }
}
