/*
 * Records the playback of a film version for the film sheet's cast request (kind 11).
 */
package unnamed;

import com.quavolix.app.fiche.EnvoiFiche;
import com.quavolix.app.fiche.SourceFicheFilmBase;
import com.quavolix.app.film.FilmRepository;

/**
 * Holds a film sheet source and a film group fixed at construction, and records a playback for
 * each version it is given.
 */
public final class EnregistrementRef implements kotlin.jvm.functions.Function1<Object, Object> {
    public final SourceFicheFilmBase source;
    public final FilmRepository.FilmGroup groupe;
    public final byte kind;

    public EnregistrementRef(SourceFicheFilmBase source, FilmRepository.FilmGroup groupe, byte kind) {
        this.source = source;
        this.groupe = groupe;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object version) {
        // A value that is not a FilmRepository.FilmVersion fails the cast with ClassCastException
        // before recordFilmPlayback runs; the method's result is returned as is.
        return EnvoiFiche.recordFilmPlayback(source, groupe, (FilmRepository.FilmVersion) version);
    }
}
