/*
 * The rows of the phone's TV guide settings page: kind 0 opens the guide countries, 1 the channels
 * and their guides, 2 starts a guide update, any other kind opens the choice of « Ce soir » genres.
 */
package unnamed;

import com.quavolix.app.telephone.reglages.PageGuideTv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class GuideClick implements Function0<Unit> {
    private final PageGuideTv page;
    private final byte kind;

    public GuideClick(PageGuideTv page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        switch (kind) {
            case 0:
                return PageGuideTv.ouvrirMesGuides(page);
            case 1:
                return PageGuideTv.ouvrirMesChaines(page);
            case 2:
                return PageGuideTv.lancerMajGuide(page);
            default:
                return PageGuideTv.ouvrirChoixGenres(page);
        }
    }
}
