/*
 * Resume callbacks of a sheet's cast request: kind 1 resumes a film version, kind 2 an episode,
 * each from the given start.
 */
package unnamed;

import com.quavolix.app.fiche.DonneesFicheFilm;
import com.quavolix.app.fiche.DonneesFicheSerie;
import com.quavolix.app.fiche.EnvoiFiche;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.series.SeriesRepository;
import kotlin.jvm.functions.Function1;

/**
 * Called with the chosen item and its start position; the kind fixed at construction decides how
 * donnees and the item are cast.
 */
public final class LectureRef implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final Object donnees;
    /**
     * Passed unchanged to the EnvoiFiche call.
     */
    public final Function1 onReprise;
    public final byte kind;

    public LectureRef(Object donnees, Function1 onReprise, byte kind) {
        this.donnees = donnees;
        this.onReprise = onReprise;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object element, Object depart) {
        // The start may arrive as any boxed Number and is read as a long; a null start throws
        // NullPointerException.
        long debut = ((Number) depart).longValue();
        // Only kind 1 is tested, so every other kind takes the episode path; a wrong kind shows up
        // as a ClassCastException on donnees or the item.
        if (kind == 1) {
            return EnvoiFiche.filmPlayback((DonneesFicheFilm) donnees, onReprise,
                    (FilmRepository.FilmVersion) element, debut);
        }
        return EnvoiFiche.episodeLecture((DonneesFicheSerie) donnees, onReprise,
                (SeriesRepository.Episode) element, debut);
    }
}
