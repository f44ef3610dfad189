/*
 * Deferred call on a held replay object: kind 0 runs fermerEtRestaurer, 1 runs fermerLecteur, any
 * other byte runs decalageHorloge, each returning that static method's result.
 */
package unnamed;

import com.quavolix.app.telephone.lecture.LecteurReplay;
import kotlin.jvm.functions.Function0;

public final class ReplayCallable implements Function0 {
    public final byte kind;
    public final LecteurReplay replay;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return LecteurReplay.fermerEtRestaurer(this.replay);
            case 1:
                return LecteurReplay.fermerLecteur(this.replay);
            default:
                return LecteurReplay.decalageHorloge(this.replay);
        }
    }

    public ReplayCallable(LecteurReplay replay, byte raw) {
        this.kind = raw;
        this.replay = replay;
    }
}
