/*
 * Turns a byte kind, fixed at construction, into a Function0 whose invoke returns the result of
 * one static call on SeriesSynchronizer, SuiviPreparation, SeriesPage, SettingsPage, SleepTimer,
 * SuppressionFournisseur or Taxonomie. The call runs anew on every invoke, and the adapter stores
 * no result.
 */
package unnamed;

import com.quavolix.app.organisation.Taxonomie;
import com.quavolix.app.playback.SleepTimer;
import com.quavolix.app.series.SeriesSynchronizer;
import com.quavolix.app.ui.common.SuiviPreparation;
import com.quavolix.app.ui.connection.SuppressionFournisseur;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.settings.SettingsPage;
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
            // Cases 1, 3 and 14 wrap their call's result with Boolean.valueOf so that invoke can
            // return it as an Object.
            case 1: {
                return Boolean.valueOf(SeriesSynchronizer.alwaysAllow());
            }
            case 3: {
                return Boolean.valueOf(SeriesSynchronizer.alwaysProceed());
            }
            case 14: {
                return Boolean.valueOf(SuiviPreparation.alwaysFalse());
            }
            // The remaining cases return the called method's result unchanged.
            case 0: {
                return SeriesPage.ignoreCall();
            }
            case 2: {
                return SeriesSynchronizer.noOpUnit();
            }
            case 4: {
                return SettingsPage.ignoreUpdate();
            }
            case 5: {
                return SettingsPage.ignoreCompletion();
            }
            case 6: {
                return SettingsPage.ignoreTick();
            }
            case 7: {
                return SettingsPage.ignoreClick();
            }
            case 8: {
                return SettingsPage.ignoreEvent();
            }
            case 9: {
                return SettingsPage.ignoreCallback();
            }
            case 10: {
                return SettingsPage.emptyLabel();
            }
            case 11: {
                return SettingsPage.ignoreSignal();
            }
            case 12: {
                return SleepTimer.createHandler();
            }
            case 13: {
                return SleepTimer.defaultOnExpire();
            }
            case 15: {
                return SuppressionFournisseur.ignoreStart();
            }
            case 16: {
                return SuppressionFournisseur.noopBeforeRemoval();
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
