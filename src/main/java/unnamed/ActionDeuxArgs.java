package unnamed;

import com.quavolix.app.cast.DemandesVod;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.epgcore.internal.BaseGuideSqlite;
import com.quavolix.app.epgcore.internal.ExecuteurMigrations;
import com.quavolix.app.epgcore.internal.MigrationsGuide;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.ui.marvin.tv.ApercuTvMarvinKt;
import com.quavolix.app.ui.marvin.tv.HabillageTvMarvin;

import kotlin.jvm.functions.Function0;

/** Actions with two captured values, told apart by their kind; each calls its owner's entry point. */
public final class ActionDeuxArgs implements Function0 {
    private final Object first;
    private final Object second;
    private final byte kind;

    public ActionDeuxArgs(Object first, Object second, byte kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 1:
                return ApercuTvMarvinKt.chargerEpg((HabillageTvMarvin) this.first, (CatalogItem) this.second);
            case 4:
                return BaseGuideSqlite.executerEnTransaction((Function0) this.first, (BaseGuideSqlite) this.second);
            case 17:
                return DemandesVod.noterEpisode((DemandesVod.Serie) this.first, (SeriesRepository.Episode) this.second);
            case 18:
                return DemandesVod.noterFilm((DemandesVod.Film) this.first, (FilmRepository.FilmVersion) this.second);
            case 27:
                return ExecuteurMigrations.appliquerMigration$stub((MigrationsGuide.Migration) this.first, (ExecuteurMigrations) this.second);
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
