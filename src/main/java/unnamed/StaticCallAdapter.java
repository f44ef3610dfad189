/*
 * Turns a byte kind, fixed at construction, into a Function0 whose invoke returns the result of
 * one static call on SeriesSynchronizer or Taxonomie, or the value of a default lambda of
 * SuiviPreparation, SeriesPage, SettingsPage, SleepTimer or SuppressionFournisseur. The call runs
 * anew on every invoke, and the adapter stores no result.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.quavolix.app.organisation.Taxonomie;
import com.quavolix.app.series.SeriesSynchronizer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StaticCallAdapter implements Function0 {
    /**
     * Selects the static call: the values 0 to 28 each have their own case, and every other value,
     * including negatives, falls to the default.
     */
    public final byte kind;

    public StaticCallAdapter(byte b) {
        this.kind = b;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            // Cases 1 and 3 wrap their call's result with Boolean.valueOf so that invoke can
            // return it as an Object; the empty default lambdas give Unit, false or "".
            case 1: {
                return Boolean.valueOf(SeriesSynchronizer.alwaysAllow());
            }
            case 3: {
                return Boolean.valueOf(SeriesSynchronizer.alwaysProceed());
            }
            case 14: {
                return Boolean.FALSE;
            }
            // The remaining cases return the called method's result unchanged.
            case 0: {
                return Unit.INSTANCE;
            }
            case 2: {
                return SeriesSynchronizer.noOpUnit();
            }
            case 4: {
                return Unit.INSTANCE;
            }
            case 5: {
                return Unit.INSTANCE;
            }
            case 6: {
                return Unit.INSTANCE;
            }
            case 7: {
                return Unit.INSTANCE;
            }
            case 8: {
                return Unit.INSTANCE;
            }
            case 9: {
                return Unit.INSTANCE;
            }
            case 10: {
                return "";
            }
            case 11: {
                return Unit.INSTANCE;
            }
            case 12: {
                return new Handler(Looper.getMainLooper());
            }
            case 13: {
                return Unit.INSTANCE;
            }
            case 15: {
                return Unit.INSTANCE;
            }
            case 16: {
                return Unit.INSTANCE;
            }
            case 17: {
                // Kinds 17 to 28 and the default all return Taxonomie results.
                return Taxonomie.tvGeneralistes();
            }
            case 18: {
                return Taxonomie.filmsPolicier();
            }
            case 19: {
                return Taxonomie.tvInformations();
            }
            case 20: {
                return Taxonomie.filmsScienceFiction();
            }
            case 21: {
                return Taxonomie.filmsFantastique();
            }
            case 22: {
                return Taxonomie.filmsHorreur();
            }
            case 23: {
                return Taxonomie.filmsRomance();
            }
            case 24: {
                return Taxonomie.filmsGuerre();
            }
            case 25: {
                return Taxonomie.filmsHistorique();
            }
            case 26: {
                return Taxonomie.filmsWestern();
            }
            case 27: {
                return Taxonomie.filmsAnimation();
            }
            case 28: {
                return Taxonomie.tvRegionalesLocales();
            }
            // Reached for 29 and above or for any negative byte, so an unexpected kind raises no
            // error in this switch and returns Taxonomie.filmsDocumentaire().
            default: {
                return Taxonomie.filmsDocumentaire();
            }
        }
    }
}
