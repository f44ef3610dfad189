/*
 * Runs the first-launch guide choice in two steps. choisirGuidesPremiereFois posts work to the
 * common ForkJoinPool. choisirGuidesEnFondCorps asks MesGuidesKt whether guides still need
 * choosing, records the choice as done when they do not, and always passes the answer to a
 * GuideChoiceTask on the UI thread. afficherChoixGuidesCorps either opens PageMesGuides with ef as
 * its callback or calls ef directly.
 */
package com.quavolix.app.hote;

import com.quavolix.app.MainActivity;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.MesGuidesKt;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.ui.guides.PageMesGuides;

import java.util.concurrent.ForkJoinPool;

import unnamed.ChoiceCallback;
import kotlin.jvm.functions.Function0;
import unnamed.Failure;
import unnamed.GuideChoiceTask;
import unnamed.Result;
import kotlin.Unit;

// Premier choix des guides : la verification se fait en fond, la page de choix ou la suite sur le fil de l'interface.
public final class ChoixGuidesDemarrageKt {

    public static void afficherChoixGuides(MainActivity activity, ConnectionProfile profil, Function0 ef, boolean ouvrir) {
        afficherChoixGuidesCorps(ouvrir, activity, ef, profil);
    }

    public static Unit appelerCallback(Function0 ef, boolean cliqueUtilisateur) {
        return appelerCallbackCorps(ef, cliqueUtilisateur);
    }

    public static void choisirGuidesEnFond(MainActivity activity, ConnectionProfile profil, Function0 ef) {
        choisirGuidesEnFondCorps(activity, profil, ef);
    }

    public static final void choisirGuidesPremiereFois(MainActivity activity, final ConnectionProfile profil, final Function0 ef) {
        ForkJoinPool commonPool = ForkJoinPool.commonPool();
        // Returns at once; the check and any store writes happen on a pool thread, not on the
        // caller's thread.
        commonPool.execute(() -> choisirGuidesEnFond(activity, profil, ef));
    }

    private static final void choisirGuidesEnFondCorps(MainActivity activity, ConnectionProfile profil, final Function0 ef) {
        Object valeur;

        try {
            EpgManager manager = activity.getEpgManager$app();
            valeur = MesGuidesKt.choixGuidesAFaire(manager, profil);
        } catch (Throwable e) {
            valeur = new Failure(e);
        }

        Throwable throwable = Result.exceptionOrNull(valeur);
        if (throwable != null) {
            Erreurs.INSTANCE.noter("guide", "savoir si les guides sont à choisir", throwable);
        }

        Boolean bool = Boolean.FALSE;
        // A failed check counts as "no choice needed", so no page opens and the choice is then
        // recorded as done.
        boolean premierChoix = ((Boolean) (!(valeur instanceof Failure) ? valeur : bool)).booleanValue();

        if (!premierChoix) {
            Object fait;
            try {
                // A failure to record the choice is only logged; the UI step below still runs.
                MesGuidesKt.noterChoixGuidesFait(activity.getEpgManager$app(), profil);
                fait = Unit.INSTANCE;
            } catch (Throwable e) {
                fait = new Failure(e);
            }

            Throwable erreur = Result.exceptionOrNull(fait);
            if (erreur != null) {
                Erreurs.INSTANCE.noter("guide", "noter le choix des guides", erreur);
            }
        }

        // The UI step is posted in every case, including after errors, so the flow waiting on ef
        // can always continue.
        activity.runOnUiThread(new GuideChoiceTask(premierChoix, activity, ef, profil));
    }

    private static final void afficherChoixGuidesCorps(boolean ouvrir, MainActivity activity, Function0 ef, ConnectionProfile profil) {
        // The page opens only when ouvrir is set and the activity is neither finishing nor
        // destroyed; in every other case ef runs at once.
        if (ouvrir && !activity.isFinishing() && !activity.isDestroyed()) {
            // ef is wrapped in a ChoiceCallback and handed to the page, so it runs only when the
            // page calls back.
            new PageMesGuides(activity, activity.getEpgManager$app(), profil, true, new ChoiceCallback(ef, (byte) 2));
            return;
        }

        ef.invoke();
    }

    private static final Unit appelerCallbackCorps(Function0 ef, boolean cliqueUtilisateur) {
        // ef runs whatever the value of cliqueUtilisateur.
        ef.invoke();
        return Unit.INSTANCE;
    }
}
