/*
 * Wraps a film page, a flag and a kind code as a click action. Invoking it passes the stored page
 * and flag to one of two static PageFicheFilm methods and returns that method's result.
 */
package unnamed;

import com.quavolix.app.telephone.pages.fiches.PageFicheFilm;
import kotlin.jvm.functions.Function0;

public final class FicheFilmAction implements Function0 {
    public final byte kind;
    public final PageFicheFilm film;
    public final boolean flag;

    public FicheFilmAction(PageFicheFilm film, boolean flag, byte kind) {
        this.kind = kind;
        this.film = film;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        boolean flag = this.flag;
        PageFicheFilm film = this.film;
        // Kind 0 selects lancerLecture. Any other value, such as 1 or 7, goes to obtenirLecture.
        switch (kind) {
            case 0:
                return PageFicheFilm.lancerLecture(film, flag);
            default:
                return PageFicheFilm.obtenirLecture(film, flag);
        }
    }
}
