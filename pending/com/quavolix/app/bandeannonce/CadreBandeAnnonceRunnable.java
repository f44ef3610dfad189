/*
 * Lets one Runnable class carry either of two deferred actions on a CadreBandeAnnonce, chosen by
 * the byte fixed at construction. The frame is only touched when run executes.
 */
package com.quavolix.app.bandeannonce;

/** Tâche différée du cadre : le code 0 termine la lecture, les autres le marquent prêt. */
public final class CadreBandeAnnonceRunnable implements Runnable {
    public final byte code;
    public final CadreBandeAnnonce cadre;

    public CadreBandeAnnonceRunnable(CadreBandeAnnonce cadreBandeAnnonce, byte b) {
        this.code = b;
        this.cadre = cadreBandeAnnonce;
    }

    @Override
    public final void run() {
        byte code = this.code;
        CadreBandeAnnonce cadre = this.cadre;
        // Any nonzero byte, including a negative one, goes to marquerPret.
        switch (code) {
            case 0:
                CadreBandeAnnonce.Pont.terminerLecture(cadre);
                return;
            default:
                CadreBandeAnnonce.Pont.marquerPret(cadre);
                return;
        }
    }
}
