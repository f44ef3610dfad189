package unnamed;

import com.quavolix.app.telephone.lecture.LecteurReplay;

public final class ReplayCallable implements Callable0 {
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
