package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.quavolix.app.famille.TempsEcranMoniteur;
import com.quavolix.app.fiche.FenetreCrayon;
import com.quavolix.app.guidemagazine.VueMagazine;
import com.quavolix.app.hote.CompletionPleine;
import com.quavolix.app.licence.FenetreMessage;
import com.quavolix.app.parental.ParentalLock;
import com.quavolix.app.saisiemobile.SaisieTelephone;
import com.quavolix.app.tv.RemoteImageLoader;
import com.quavolix.app.ui.guides.PageMesChainesGuides;
import com.quavolix.app.ui.guides.PageMesGuides;
import com.quavolix.app.ui.settings.PageStockageKt;

public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    public final byte kind;
    public final Object target;

    public DismissDispatcher(final Object target, final byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        switch (kind) {
            case 0:
                CompletionPleine.onResultDismissed(
                        (CompletionPleine) target, dialog);
                break;

            case 1:
                FenetreCrayon.onListeDismiss(
                        (RemoteImageLoader) target, dialog);
                break;

            case 2:
                FenetreCrayon.onSessionDismiss(
                        (SaisieTelephone.Session) target, dialog);
                break;

            case 3:
                FenetreMessage
                        .surFermeture((ReadGuideDateTask) target, dialog);
                break;

            case 4:
                PageMesChainesGuides
                        .fermerALaFin((PageMesChainesGuides) target, dialog);
                break;

            case 5:
                PageMesGuides.onFermeture((PageMesGuides) target, dialog);
                break;

            case 6:
                PageStockageKt.restoreFocusView((View) target, dialog);
                break;

            case 7:
                ParentalLock.onPinDialogDismissed(
                        (AlertDialog) target, dialog);
                break;

            case 8:
                TempsEcranMoniteur.reprendreApresFermeture(
                        (TempsEcranMoniteur) target, dialog);
                break;

            default:
                VueMagazine.onChoixDismissed((VueMagazine) target, dialog);
                break;
        }
    }
}
