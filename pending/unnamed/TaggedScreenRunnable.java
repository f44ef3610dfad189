/*
 * Runs one of two static EcranEteintCouche handlers on a captured instance when executed as a
 * Runnable: kind 0 calls the afficherTexte handler, and any other kind calls the masquerTexte
 * handler.
 */
package unnamed;

import com.quavolix.app.confort.EcranEteintCouche;

public final class TaggedScreenRunnable implements Runnable {
    /**
     * Set once in the constructor; only 0 selects the first handler.
     */
    public final byte kind;
    public final EcranEteintCouche target;

    public TaggedScreenRunnable(EcranEteintCouche ecranEteintCouche, byte kind) {
        this.kind = kind;
        this.target = ecranEteintCouche;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte kind = this.kind;
        EcranEteintCouche ecranEteintCouche = this.target;
        switch (kind) {
            case 0:
                EcranEteintCouche.afficherTexte$lambda$3(ecranEteintCouche);
                return;
            default:
                EcranEteintCouche.masquerTexte$lambda$4(ecranEteintCouche);
                return;
        }
    }
}
