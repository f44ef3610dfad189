/*
 * Supplies a zero-argument Function0 that forwards to one of two static TelephoneActivity handlers
 * on the captured activity and returns that handler's result: kind 0 goes to the creerEnvoi
 * handler, and any other kind goes to the confirmerSortie2 handler.
 */
package unnamed;

import com.quavolix.app.telephone.TelephoneActivity;
import kotlin.jvm.functions.Function0;

public final class TelephoneActivityProvider implements Function0 {
    /**
     * Fixed at construction; only 0 selects the first handler.
     */
    public final byte kind;
    public final TelephoneActivity target;

    public TelephoneActivityProvider(TelephoneActivity telephoneActivity, byte kind) {
        this.kind = kind;
        this.target = telephoneActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte kind = this.kind;
        TelephoneActivity telephoneActivity = this.target;
        switch (kind) {
            case 0:
                return TelephoneActivity.creerEnvoi$lambda$6(telephoneActivity);
            default:
                return TelephoneActivity.confirmerSortie2$lambda$7(telephoneActivity);
        }
    }
}
