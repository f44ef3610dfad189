/*
 * Defers one of three calls on the CadreTelephone captured at construction until invoke is called.
 * Kind 0 calls afficherAbonnements and kind 1 calls afficherCommun. Any other kind, negative bytes
 * included, calls ouvrirApresChoixCode on the TempsEcranTelephone companion. The result of the
 * chosen call is returned unchanged.
 */
package unnamed;

import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.pages.Commun;
import com.quavolix.app.telephone.reglages.ChoixAbonnement;
import com.quavolix.app.telephone.reglages.TempsEcranTelephone;
import kotlin.jvm.functions.Function0;

public final class TelephoneSettingsSupplier implements Function0 {
    public final byte kind;
    public final CadreTelephone telephone;

    public TelephoneSettingsSupplier(final CadreTelephone telephone,
                                     final byte kind) {
        this.kind = kind;
        this.telephone = telephone;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return ChoixAbonnement.afficherAbonnements(this.telephone);

            case 1:
                return Commun.afficherCommun(this.telephone);

            default:
                return TempsEcranTelephone.Companion
                        .ouvrirApresChoixCode(this.telephone);
        }
    }
}
