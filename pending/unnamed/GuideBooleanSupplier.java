/*
 * Function0 that returns one of four GuideTelephone checks, chosen by kind: 0 estEtapeValide, 1
 * estRetourPossible, 2 estGuideTermine, and any other kind estPret.
 */
package unnamed;

import com.quavolix.app.telephone.demarrage.GuideTelephone;
import kotlin.jvm.functions.Function0;

public final class GuideBooleanSupplier implements Function0 {
    public final byte kind;
    public final GuideTelephone guide;

    public GuideBooleanSupplier(GuideTelephone guide, byte kind) {
        this.kind = kind;
        this.guide = guide;
    }

    @Override
    public final Object invoke() {
        GuideTelephone guide = this.guide;
        boolean result;
        switch (this.kind) {
            case 0:
                result = GuideTelephone.estEtapeValide(guide);
                break;
            case 1:
                result = GuideTelephone.estRetourPossible(guide);
                break;
            case 2:
                result = GuideTelephone.estGuideTermine(guide);
                break;
            default:
                result = GuideTelephone.estPret(guide);
                break;
        }
        // The boolean is boxed to Boolean because invoke returns Object, so callers must cast the
        // result.
        return result;
    }
}
