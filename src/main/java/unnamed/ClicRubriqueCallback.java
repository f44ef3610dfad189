/*
 * The links of the phone's "channels, films and series" settings page: kind 0 opens the channels'
 * organisation, 1 the films', 2 the series', any other kind the accounts and keys page.
 */
package unnamed;

import com.quavolix.app.telephone.reglages.PageChainesFilmsSeries;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClicRubriqueCallback implements Function0<Unit> {
    private final PageChainesFilmsSeries page;
    private final byte kind;

    public ClicRubriqueCallback(PageChainesFilmsSeries page, byte kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        switch (kind) {
            case 0:
                return PageChainesFilmsSeries.lienChaines(page);
            case 1:
                return PageChainesFilmsSeries.lienFilms(page);
            case 2:
                return PageChainesFilmsSeries.lienSeries(page);
            default:
                return PageChainesFilmsSeries.lienComptes(page);
        }
    }
}
