/*
 * Routes a dialog button click to one of ten handlers in the update, backup, cast, messages,
 * language and settings code. The target is stored as a plain Object and is cast only in the
 * chosen branch. The caller must therefore pair each id with a target of the type that branch
 * expects. A mismatch throws ClassCastException when the click arrives, not when the listener is
 * built. Each branch runs the button body of that dialog with its target.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.quavolix.app.backup.BackupFlow;
import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.confort.LectureVoix;
import com.quavolix.app.fiche.FenetreCrayon;
import com.quavolix.app.licence.FenetreMessage;
import com.quavolix.app.telephone.pages.plus.PageMessages;
import com.quavolix.app.telephone.reglages.PageLangue;
import com.quavolix.app.ui.settings.ServicesEnLigneKt;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.ui.settings.TvOrganizationLignesKt;
import com.quavolix.app.ui.settings.TvOrganizationPage;
import com.quavolix.app.update.AncienneVersion;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Forwards a dialog button click to the handler chosen by id.
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final byte id;
    /**
     * Its required type depends on id. For example, id 4 expects a ReadGuideDateTask and id 6
     * expects an Function1, not the classes that declare those handlers.
     */
    public final Object target;

    public DialogClickListener(Object obj, byte id) {
        this.id = id;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        byte b = this.id;
        Object obj = this.target;
        switch (b) {
            case 0:
                AncienneVersion.surClicDesinstaller((Activity) obj, dialog, which);
                return;
            case 1:
                ((BackupFlow) obj).pickFile();
                return;
            case 2:
                ((CastEnvoi) obj).arreter();
                return;
            case 3:
                FenetreCrayon.onDialogClick((FenetreCrayon) obj, dialog, which);
                return;
            case 4:
                ((Function0) obj).invoke();
                return;
            case 5:
                ((LectureVoix) obj).ouvrirReglagesVoix();
                return;
            case 6:
                ((Function1) obj).invoke(which);
                return;
            case 7:
                ((PageMessages) obj).remplir();
                return;
            case 8:
                ServicesEnLigneKt.askTmdbKey((SettingsPage) obj, null);
                return;
            // Every id other than 0 to 8 lands here and must come with a TvOrganizationPage.
            default:
                TvOrganizationLignesKt.hideAllCategories((TvOrganizationPage) obj);
                return;
        }
    }
}
