package unnamed;

import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage;

public final class ReplayMarvinPageGetter implements ClickAction {
    public ReplayMarvinPageGetter(ReplayMarvinPage page, byte which) {
        this.which = which;
        this.page = page;
    }

    @Override
    public final Object invoke() {
        switch (this.which) {
            case 0:
                return ReplayMarvinPage.apresLectureTerminee(this.page);
            case 1:
                return ReplayMarvinPage.decalageHorloge(this.page);
            default:
                return ReplayMarvinPage.focusBandeau(this.page);
        }
    }

    public final byte which;
    public final ReplayMarvinPage page;
}
