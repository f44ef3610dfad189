/*
 * Instances carry a kind and, for the one-argument kinds, a captured object. invoke() serves kinds
 * 22 and 23 with no argument. invoke(value) serves kinds 5, 10, 19, 23 and 25 by pairing captured
 * with value. Kind 23 names different targets in the two methods, so the interface the caller uses
 * decides which one runs.
 */
package unnamed;

import com.quavolix.app.backup.BackupProgress;
import com.quavolix.app.cast.DemandesVod;
import com.quavolix.app.epgcore.internal.ExecuteurMigrations;
import com.quavolix.app.fiche.EnvoiFiche;
import com.quavolix.app.fiche.SourceFicheSerieBase;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.moteur2.CadenceMoteur2;
import com.quavolix.app.recherche.BaseRecherche;
import com.quavolix.app.series.SeriesRepository;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Lambdas of several classes, told apart by their kind: each hands its argument, with the value it
 * captured, to the static entry point its owner gives for it.
 */
public final class MeasureFunction implements Function0, Function1 {
    private final Object captured;
    private final byte kind;

    /**
     * Leaves captured null, which fits only the no-argument kinds 22 and 23.
     */
    public MeasureFunction(byte kind) {
        this(null, kind);
    }

    public MeasureFunction(Object captured, byte kind) {
        this.captured = captured;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 22:
                return CadenceMoteur2.accesEstPrioritaire();
            case 23:
                return CadenceMoteur2.accesEstSuspendu();
            // The one-argument kinds 5, 10, 19 and 25 throw here too; kind 23 is matched in both
            // methods.
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }

    @Override
    public Object invoke(Object value) {
        switch (this.kind) {
            case 5:
                return BackupProgress.lineOf((BackupProgress) this.captured, (BackupProgress.Step) value);
            case 10:
                // The count of a SELECT COUNT(*): the first row's first column, then reading stops.
                ((LongHolder) this.captured).value = ((BaseRecherche.Ligne) value).nombre(0);
                // The count goes back only through the captured LongHolder, because the result of
                // this call carries the stop signal instead.
                return false;
            case 19:
                return DemandesVod.conteneurVersion((DemandesVod.Film) this.captured, (FilmRepository.FilmVersion) value);
            // Not the target of kind 23 in invoke(): here the captured series source and the given
            // episode go to EnvoiFiche.episodePosition.
            case 23:
                return EnvoiFiche.episodePosition((SourceFicheSerieBase) this.captured, (SeriesRepository.Episode) value);
            case 25:
                return ExecuteurMigrations.executerSql((ExecuteurMigrations) this.captured, (String) value);
            // Kinds 22 and 23 of invoke() are handled here only when 23 is meant; 22 throws.
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
