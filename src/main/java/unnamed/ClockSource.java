/*
 * Default clock of the home status row: milliseconds since boot.
 */
package unnamed;

import com.quavolix.app.ui.common.BarreEtatAccueil;

import kotlin.jvm.functions.Function0;

public final class ClockSource implements Function0 {
    public final byte kind;

    public ClockSource(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return BarreEtatAccueil.currentRealtime();
    }
}
