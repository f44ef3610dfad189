/*
 * Told when the phone's channels-and-guides screen closes; the TV guide settings page has nothing
 * to do then. The kind is the caller's tag for this callback.
 */
package unnamed;

import com.quavolix.app.telephone.reglages.PageGuideTv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ChainesCallback implements Function0<Unit> {
    public ChainesCallback(byte kind) {
    }

    @Override
    public Unit invoke() {
        return PageGuideTv.apresMesChaines();
    }
}
