/*
 * Turns a single-argument callback on a film page into one of twelve page operations. kind, fixed
 * at construction, picks the handler, and invoke casts its argument to the type that handler takes
 * before passing it on with the page. Cases 0 to 5 hand a film, a Map, or filter, sort or list
 * text to functions in the film UI modules. The rest go to handlers on FilmPage itself, several of
 * which receive another Function0. The handler's return value is passed through.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogSort;
import com.quavolix.app.fiche.EtatFicheFilm;
import com.quavolix.app.fiche.LectureFilm;
import com.quavolix.app.ui.films.FilmEnvoiKt;
import com.quavolix.app.ui.films.FilmFicheKt;
import com.quavolix.app.ui.films.FilmFiltresKt;
import com.quavolix.app.ui.films.FilmListeKt;
import com.quavolix.app.ui.films.FilmPage;

import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class FilmPageAction implements Function1 {
    public final byte kind;
    public final FilmPage page;

    public FilmPageAction(FilmPage filmPage, byte kind) {
        this.kind = kind;
        this.page = filmPage;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Argument type must match kind: kind 3 needs a CatalogSort and kind 1 a Map, or the cast
        // throws ClassCastException. Kinds above 10 or below 0 all reach the FilmAdapter handler
        // with a String.
        switch (this.kind) {
            case 0:
                return FilmEnvoiKt.sendFilm(this.page, (LectureFilm) obj);
            case 1:
                return FilmFicheKt.applyCorrections(this.page, (Map) obj);
            case 2:
                return FilmFiltresKt.selectFilterValue(this.page, (String) obj);
            case 3:
                return FilmFiltresKt.selectSort(this.page, (CatalogSort) obj);
            case 4:
                return FilmFiltresKt.selectFilterOption(this.page, (String) obj);
            case 5:
                return FilmListeKt.filterList(this.page, (String) obj);
            case 6:
                return FilmPage.tabs$lambda$56$lambda$2$lambda$1(this.page, (Function0) obj);
            case 7:
                return FilmPage.onStart$lambda$52(this.page, (Function0) obj);
            case 8:
                return FilmPage.onResume$lambda$52(this.page, (EtatFicheFilm) obj);
            case 9:
                return FilmPage.queueSaisons$lambda$8(this.page, (Function0) obj);
            case 10:
                return FilmPage.openTele$lambda$30(this.page, (Function0) obj);
            default:
                return FilmPage.FilmAdapter.page$lambda$12$lambda$11(this.page, (String) obj);
        }
    }
}
