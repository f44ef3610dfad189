/*
 * Computes a film's playback rank on demand for one of four screens, chosen by the kind byte given
 * at construction. The captured LectureFilm goes to that screen's rank function, and the int
 * result is boxed as the Function0 return value. Callers therefore get an Integer object, not a
 * primitive.
 */
package unnamed;

import com.quavolix.app.fiche.LectureFilm;
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm;
import com.quavolix.app.ui.films.FilmLectureKt;
import com.quavolix.app.ui.looping.fiche.FicheFilmLooping;
import com.quavolix.app.ui.marvin.fiche.FicheFilmPage;
import kotlin.jvm.functions.Function0;

public final class FilmLectureSupplier implements Function0 {
    /**
     * 0 uses the looping fiche, 1 the marvin fiche page and 2 FilmLectureKt. Any other value uses
     * the phone fiche page.
     */
    public final byte kind;
    public final LectureFilm film;

    public FilmLectureSupplier(LectureFilm film, byte kind) {
        this.kind = kind;
        this.film = film;
    }

    @Override
    public final Object invoke() {
        int rank;
        switch (this.kind) {
            case 0:
                rank = FicheFilmLooping.rangLecture(this.film);
                break;
            case 1:
                rank = FicheFilmPage.rangLecture(this.film);
                break;
            case 2:
                rank = FilmLectureKt.rang(this.film);
                break;
            default:
                rank = PageFicheFilm.rangLecture(this.film);
                break;
        }
        return Integer.valueOf(rank);
    }
}
