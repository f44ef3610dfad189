/*
 * Routes a dialog's dismissal to one of ten actions chosen by kind, and each action treats target
 * as a different type. Kinds 0, 4, 5 and 8 call a method on the target itself, and kind 3 invokes
 * it as a Function0. Kinds 6 and 7 hand the target to a helper. Kinds 1, 2 and the default pass
 * both the target and the dialog.
 */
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
import kotlin.jvm.functions.Function0;

public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    public final byte kind;
    public final Object target;

    public DismissDispatcher(final Object target, final byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // The kind and the target's real type must agree, or the cast throws ClassCastException.
        // Any kind outside 0 to 8, including negative ones, is treated as a VueMagazine.
        switch (kind) {
            case 0:
                ((CompletionPleine) target).fermerBilan$app();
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
                ((Function0) target).invoke();
                break;

            case 4:
                ((PageMesChainesGuides) target).fermerALaFin$app();
                break;

            case 5:
                ((PageMesGuides) target).surFermeture$app();
                break;

            case 6:
                PageStockageKt.rendreFocus((View) target);
                break;

            case 7:
                ParentalLock.INSTANCE.oublierDemande$app((AlertDialog) target);
                break;

            case 8:
                ((TempsEcranMoniteur) target).reprendreApresFermeture$app();
                break;

            default:
                VueMagazine.onChoixDismissed((VueMagazine) target, dialog);
                break;
        }
    }
}
