/*
 * The producers a Donnees hands out: kind 0 creates its replay repository, any other kind gives
 * its connection profile.
 */
package unnamed;

import com.quavolix.app.telephone.Donnees;

import kotlin.jvm.functions.Function0;

public final class DonneesProducer implements Function0<Object> {
    private final Donnees donnees;
    private final byte kind;

    public DonneesProducer(Donnees donnees, byte kind) {
        this.donnees = donnees;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 0) {
            return Donnees.creerReplay(donnees);
        }
        return Donnees.profilDe(donnees);
    }
}
