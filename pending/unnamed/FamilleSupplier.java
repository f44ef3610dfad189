/*
 * Defers one parental-control PIN flow until invoke is called. The flow works on a captured
 * ParentalLock and SettingsPage, and the kind byte picks which FamilleKt or TempsEcranReglagesKt
 * function runs. The callee's return value is handed back as the Function0 result without
 * inspection.
 */
package unnamed;

import com.quavolix.app.parental.ParentalLock;
import com.quavolix.app.ui.settings.FamilleKt;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.ui.settings.TempsEcranReglagesKt;
import kotlin.jvm.functions.Function0;

public final class FamilleSupplier implements Function0 {
    /**
     * 0 disables control, 1 picks a new PIN then reopens, 2 and 3 demand the PIN before a further
     * step, and 4 starts the change-PIN flow.
     */
    public final byte kind;
    public final ParentalLock lock;
    public final SettingsPage page;

    public FamilleSupplier(ParentalLock lock, SettingsPage page, byte kind) {
        this.kind = kind;
        this.lock = lock;
        this.page = page;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return FamilleKt.disableParentalControl(this.lock, this.page);
            case 1:
                return FamilleKt.chooseNewPinAndReopen(this.lock, this.page);
            case 2:
                return FamilleKt.requirePinThenParentalGroup(this.lock, this.page);
            case 3:
                return FamilleKt.withPinThenPinAction(this.lock, this.page);
            case 4:
                return FamilleKt.changePinFlow(this.lock, this.page);
            // Any kind from 5 up, or a negative one, runs the screen-time settings' chooseNewPin.
            default:
                return TempsEcranReglagesKt.chooseNewPin(this.lock, this.page);
        }
    }
}
