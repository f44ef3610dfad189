/*
 * The default start callback of a completion's reminders (kind 28): it does nothing.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.quavolix.app.fiche.RappelsCompletement;

public final class DebutDefaut implements Function0<Unit> {
    public final byte kind;

    public DebutDefaut(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        return RappelsCompletement.debutParDefaut();
    }
}
