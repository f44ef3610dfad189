/*
 * Runs the database cleanup on the activity's worker thread while the main thread decides whether
 * to show the progress page. The lambdas share two BoolBox flags. fini is set on the UI thread
 * once the cleanup result arrives, and pageVisible records whether the page was ever shown. A
 * delayed task shows the preparation screen only if fini is still false after PREPARATION_MS.
 * Progress messages are forwarded to the UI thread as they arrive. The final callback runs either
 * at once or after the summary has been shown for MESSAGE_FIN_MS.
 */
package com.quavolix.app.hote;

import com.quavolix.app.MainActivity;
import com.quavolix.app.epgcore.RangementBaseKt;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.menage.PageMenage;

import java.util.concurrent.RejectedExecutionException;

import unnamed.BoolBox;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * Ménage de la base au démarrage, sur le worker, avec l'écran « je fais le ménage » montré
 * seulement si le ménage dure plus de PREPARATION_MS. Une fois fini, [continuer] est appelé.
 */
public final class MenageDemarrageKt {

    /**
     * 1.5 seconds: a cleanup that finishes sooner never shows the page.
     */
    private static final long PREPARATION_MS = 1500L;
    private static final long MESSAGE_FIN_MS = 2000L;

    public static final void menageAuDemarrage(final MainActivity activity, final Function0 ensuite) {
        faireLeMenage(activity, false, ensuite);
    }

    /**
     * Returns at once if the activity is finishing or destroyed, or the worker is shut down. In
     * that case ensuite is never invoked.
     */
    public static final void faireLeMenage(final MainActivity activity, final boolean pourReduire, final Function0 ensuite) {
        if (activity.isFinishing() || activity.isDestroyed() || activity.getWorker$app().isShutdown()) {
            return;
        }
        final BoolBox fini = new BoolBox();
        final BoolBox pageVisible = new BoolBox();
        final String accroche = Tr.INSTANCE.t("Je fais le ménage…");
        // Écran « préparation » montré après PREPARATION_MS si le ménage n'est pas encore fini.
        activity.getMainHandler$app().postDelayed(() -> showPreparation(fini, activity, accroche, pageVisible), PREPARATION_MS);
        try {
            activity.getWorker$app().execute(() -> runMenage(activity, pourReduire, fini, accroche, pageVisible, ensuite));
        } catch (RejectedExecutionException e) {
            // Worker déjà arrêté : pas de ménage.
        }
    }

    private static final void runMenage(MainActivity activity, boolean pourReduire, BoolBox fini, String accroche, BoolBox pageVisible, Function0 onDone) {
        // Runs on the worker thread. The progress callback can fire many times, and each call goes
        // through runOnUiThread, so the page is only changed on the main thread. menage returns
        // either a summary text or null, and finishMenage uses this to choose how to close.
        String sommaire = RangementBaseKt.menage(activity.getEpgManager$app(), activity, pourReduire,
                (message, progression) -> postMenageMessage(activity, fini, accroche, pageVisible, message, progression));
        activity.runOnUiThread(() -> finishMenage(activity, fini, pageVisible, onDone, sommaire));
    }

    private static final void showPreparation(BoolBox fini, MainActivity activity, String accroche, BoolBox pageVisible) {
        if (fini.value || activity.isFinishing()) {
            return;
        }
        showMenageDialog(activity, accroche, pageVisible, Tr.INSTANCE.t("Préparation…"), null);
    }

    private static final Unit postMenageMessage(final MainActivity activity, final BoolBox fini, final String accroche, final BoolBox pageVisible, String message, Integer progression) {
        activity.runOnUiThread(() -> showMenageMessage(fini, activity, message, progression, accroche, pageVisible));
        return Unit.INSTANCE;
    }

    private static final void showMenageMessage(BoolBox fini, MainActivity activity, final String message, final Integer progression, final String accroche, BoolBox pageVisible) {
        // Messages that arrive after fini is set are dropped, so a late progress post cannot
        // reopen the page.
        if (fini.value || activity.isFinishing()) {
            return;
        }
        showMenageDialog(activity, accroche, pageVisible, message, progression);
    }

    private static final void finishMenage(MainActivity activity, BoolBox fini, BoolBox pageVisible, Function0 onDone, String sommaire) {
        // The fini check means onDone runs at most once from this method. If the page never
        // appeared, the callback runs immediately and there is nothing to hide.
        if (activity.isFinishing() || fini.value) {
            return;
        }
        fini.value = true;
        if (!pageVisible.value) {
            onDone.invoke();
            return;
        }
        // Sans bilan, on referme tout de suite ; sinon le bilan reste affiché MESSAGE_FIN_MS.
        if (sommaire == null) {
            PageMenage.INSTANCE.cacher(activity);
            activity.getStartupMaintenancePage$app().hide();
            onDone.invoke();
            return;
        }
        PageMenage.INSTANCE.terminer(activity, sommaire);
        // The summary stays visible for 2 seconds, then closeMenagePage hides it. If the activity
        // is finishing by then, onDone is not called.
        activity.getMainHandler$app().postDelayed(() -> closeMenagePage(activity, onDone), MESSAGE_FIN_MS);
    }

    private static final void closeMenagePage(MainActivity activity, Function0 onDone) {
        if (!activity.isFinishing()) {
            PageMenage.INSTANCE.cacher(activity);
            activity.getStartupMaintenancePage$app().hide();
            onDone.invoke();
        }
    }

    private static final void showMenageDialog(MainActivity activity, String accroche, BoolBox pageVisible, String message, Integer progression) {
        PageMenage.INSTANCE.montrer(activity, accroche, message, progression);
        // Set after montrer so that finishMenage knows a page must be hidden before continuing.
        pageVisible.value = true;
    }
}
