/*
 * Episode callbacks of the series sheet's cast request: kind 1 gives the player line of an
 * episode, kind 2 records the episode as watched.
 */
package unnamed;

import com.quavolix.app.fiche.DonneesFicheSerie;
import com.quavolix.app.fiche.EnvoiFiche;
import com.quavolix.app.series.SeriesRepository;

public final class EpisodeRef implements kotlin.jvm.functions.Function1<Object, Object> {
    public final DonneesFicheSerie donnees;
    public final byte kind;

    public EpisodeRef(DonneesFicheSerie donnees, byte kind) {
        this.donnees = donnees;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object episode) {
        if (kind == 1) {
            return EnvoiFiche.episodeLine(donnees, (SeriesRepository.Episode) episode);
        }
        return EnvoiFiche.recordEpisode(donnees, (SeriesRepository.Episode) episode);
    }
}
