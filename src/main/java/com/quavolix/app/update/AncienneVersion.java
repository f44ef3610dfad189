/*
 * Checks whether the older package "com.quavolix.app" is installed. Unless this app is that package,
 * it shows a dialog that cannot be cancelled and offers two choices: uninstall the old app or
 * quit. verifier skips the check while the activity is finishing or a dialog is already on screen,
 * then asks installee and doitExiger whether to ask. The dialog's buttons drop the shared
 * static fenetre reference, then either open the system uninstall screen or run the quit action
 * they were given. If that screen cannot be opened, the error is logged, a toast explains the
 * manual steps and the task ends four seconds later.
 */
package com.quavolix.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.ui.common.DialogButtons;

import kotlin.jvm.functions.Function0;
import unnamed.Failure;
import unnamed.Result;
import kotlin.Unit;

public final class AncienneVersion {

    /** Nom du paquet de l'ancienne application. */
    public static final String ANCIEN_PAQUET = "com.quavolix.app";

    /**
     * Drops the reference to the dismissed dialog before asking the system to uninstall the old
     * package.
     */
    public static void surClicDesinstaller(Activity activite, DialogInterface dialogue, int w) {
        fenetre = null;
        AncienneVersion.INSTANCE.demanderDesinstallation(activite);
    }

    public static void surClicQuitter(Function0 finirTache, DialogInterface dialogue, int w) {
        fenetre = null;
        finirTache.invoke();
    }

    /**
     * Ends the activity and also removes its task; it returns Unit so it fits a callback that must
     * return a value.
     */
    public static Unit finirEtRetirerTache(Activity activite) {
        activite.finishAndRemoveTask();
        return Unit.INSTANCE;
    }

    /**
     * Runs verifier with a quit action built from this activity.
     */
    public static void verifierEtDesinstaller(Activity activite) {
        INSTANCE.verifier(activite, () -> finirEtRetirerTache(activite));
    }

    /**
     * The one dialog shared by all callers, so repeated verifier calls never stack dialogs. It is
     * volatile, and readers copy it to a local once so the null check and isShowing see the same
     * object.
     */
    private static volatile AlertDialog fenetre;

    public static final AncienneVersion INSTANCE = new AncienneVersion();

    private AncienneVersion() { }

    public static final boolean getOuverte() {
        AlertDialog fenetreActuelle = fenetre;

        if ((fenetreActuelle != null) && fenetreActuelle.isShowing()) return true;

        return false;
    }

    public static final boolean installee(Activity activite) {
        Object ancienPaquet;

        // getPackageInfo throws when the package is absent, and that is caught into a Failure. Any
        // other exception is caught the same way, so it also counts as not installed.
        try { ancienPaquet = activite.getPackageManager().getPackageInfo(ANCIEN_PAQUET, 0); } catch (Throwable t) { ancienPaquet = new Failure(t); }

        if (!(ancienPaquet instanceof Failure)) return true;

        return false;
    }

    public static final void verifier(Activity activite, Function0 finirTache) {
        if (activite.isFinishing()) return;

        AlertDialog fenetreActuelle = fenetre;

        // A dialog left over from a destroyed activity is dropped so a new one can be shown.
        if ((fenetreActuelle != null) && (fenetreActuelle.getOwnerActivity() != null) && fenetreActuelle.getOwnerActivity().isDestroyed()) {
            fenetre = null;
            fenetreActuelle = null;
        }

        if ((fenetreActuelle != null) && fenetreActuelle.isShowing()) return;

        // The first argument is always false here, so only presence and the running package name
        // decide. When the running app is com.quavolix.app itself, nothing is ever demanded.
        if (doitExiger(false, installee(activite), activite.getPackageName())) {
            // Not cancellable, so back or an outside tap cannot dismiss it; the two buttons are
            // the only ways out.
            fenetre = DialogButtons.INSTANCE.builder(activite)
                                            .setTitle(Tr.INSTANCE.t("Ancienne application « quavoLix »"))
                                            .setMessage(Tr.INSTANCE.t("L'ancienne application « quavoLix » est installée sur cet appareil. Pour utiliser celle-ci, il faut la désinstaller : ses réglages et ses données seront perdus."))
                                            .setPositiveButton(Tr.INSTANCE.t("Désinstaller"), (dialogue, w) -> AncienneVersion.surClicDesinstaller(activite, dialogue, w))
                                            .setNegativeButton(Tr.INSTANCE.t("Quitter"), (dialogue, w) -> AncienneVersion.surClicQuitter(finirTache, dialogue, w))
                                            .setCancelable(false).show();
            fenetre.setOwnerActivity(activite);
        }
    }

    /** La désinstallation est exigée quand l'ancienne application est présente et que ce n'est
     * pas elle qui tourne. */
    public static final boolean doitExiger(boolean essayageInstalle, boolean ancienneInstallee, String cible) {
        // Each condition can veto on its own; true comes only when no trial is installed, the old
        // app is present and the target differs from ANCIEN_PAQUET.
        if (essayageInstalle) return false;
        if (!ancienneInstallee) return false;
        if (cible.equals(ANCIEN_PAQUET)) return false;

        return true;
    }

    private static final void demanderDesinstallation(Activity activite) {
        Object resultat;

        // ACTION_DELETE with a "package:" URI opens the system uninstall confirmation. Any throw,
        // for example when no activity handles it, is kept as a Failure instead of propagating.
        try { activite.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + ANCIEN_PAQUET))); resultat = Unit.INSTANCE; } catch (Throwable t) { resultat = new Failure(t); }

        Throwable erreur = Result.exceptionOrNull(resultat);

        if (erreur != null) Erreurs.INSTANCE.noter("update", "ouvrir la désinstallation", erreur);

        // Écran de désinstallation indisponible : on indique la marche à suivre dans les réglages.
        if (resultat instanceof Failure) {
            Toast.makeText(activite, Tr.INSTANCE.t("Désinstallez l'ancienne application « quavoLix » dans les réglages d'Android (Applications)."), Toast.LENGTH_LONG).show();

            // The task is finished only after the toast appears, 4000 ms later, posted on the
            // decor view. If the window or decor view is null, the task is not ended.
            Window fenetreApplication = activite.getWindow();

            if (fenetreApplication != null) {
                View vueFenetre = fenetreApplication.getDecorView();

                if (vueFenetre != null) vueFenetre.postDelayed(() -> finirEtRetirerTache(activite), 4000L);
            }
        }
    }
}
