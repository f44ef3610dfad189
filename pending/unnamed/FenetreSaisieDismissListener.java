/*
 * Routes the dismissal of a FenetreSaisie.Bas input window to one of six handlers in the settings
 * and subtitle code. The constructor fixes the Bas and a byte id. When Android calls onDismiss,
 * the switch on id picks the handler and gives it the Bas together with the dismissed dialog. Ids
 * 0 to 4 each have their own handler, and every other id goes to SettingsPage.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs;
import com.quavolix.app.saisiemobile.FenetreSaisie;
import com.quavolix.app.ui.settings.AdresseFournisseurKt;
import com.quavolix.app.ui.settings.ComptesEtClesKt;
import com.quavolix.app.ui.settings.GuideTelephoneKt;
import com.quavolix.app.ui.settings.SettingsPage;

// Forwards the dismissal of an input window to the handler chosen by id.
public final class FenetreSaisieDismissListener implements DialogInterface.OnDismissListener {
    public final byte id;
    public final FenetreSaisie.Bas bas;

    public FenetreSaisieDismissListener(FenetreSaisie.Bas bas, byte id) {
        this.id = id;
        this.bas = bas;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        byte b = this.id;
        FenetreSaisie.Bas bas = this.bas;
        switch (b) {
            case 0:
                AdresseFournisseurKt.onInputDismissed(bas, dialog);
                return;
            case 1:
                ComptesEtClesKt.onInputDismissed(bas, dialog);
                return;
            case 2:
                GuideTelephoneKt.onInputDismissed(bas, dialog);
                return;
            case 3:
                OpenSubtitlesDialogs.onInputDismissedLambda0(bas, dialog);
                return;
            case 4:
                OpenSubtitlesDialogs.onInputDismissedLambda1(bas, dialog);
                return;
            // Every id other than 0 to 4 reaches SettingsPage, so a new handler needs its own case
            // above this default.
            default:
                SettingsPage.onInputDismissed(bas, dialog);
                return;
        }
    }
}
