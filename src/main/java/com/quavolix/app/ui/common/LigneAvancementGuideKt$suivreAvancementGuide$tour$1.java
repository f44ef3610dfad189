/*
 * Polling tick for the guide-progress line. run hands a task to the tracker's worker through
 * getFil. The read step there fetches progress and the attach flag, then posts a task to the host
 * view. The display step turns those values into an Affichage with regle.suivant, shows it with
 * montrer and re-posts this same Runnable two seconds later. A tick schedules the next one only
 * after it has displayed, so the ticks of one loop never overlap.
 */
package com.quavolix.app.ui.common;

import com.quavolix.app.epgcore.GuideLiveStatus;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.ui.tv.AvancementGuideTv;

import unnamed.AfficherProgressionTask;
import unnamed.Failure;
import unnamed.ProviderOffsetTask;
import unnamed.Result;

public final class LigneAvancementGuideKt$suivreAvancementGuide$tour$1 implements Runnable {
    final SuiviGuide guide;
    final AvancementGuideTv regle;

    public LigneAvancementGuideKt$suivreAvancementGuide$tour$1(SuiviGuide guide, AvancementGuideTv regle) {
        this.guide = guide;
        this.regle = regle;
    }

    public static void afficher(SuiviGuide suiviGuide, AvancementGuideTv regle, GuideLiveStatus.Progression p, boolean rattache, LigneAvancementGuideKt$suivreAvancementGuide$tour$1 tour$1) {
        run$lambda$3$lambda$2$lambda$1(suiviGuide, regle, p, rattache, tour$1);
    }

    public static void lireAvancement(LigneAvancementGuideKt$suivreAvancementGuide$tour$1 tour$1, SuiviGuide suiviGuide, AvancementGuideTv regle) {
        run$lambda$3$lambda$2(tour$1, suiviGuide, regle);
    }

    // Lu sur le fil de travail, puis affiché sur le fil de l'hôte
    private static final void run$lambda$3$lambda$2(LigneAvancementGuideKt$suivreAvancementGuide$tour$1 tour$1, SuiviGuide suiviGuide, AvancementGuideTv regle) {
        Object obj;
        try {
            // Any throwable from the reader, including a failed cast, becomes a Failure, is logged
            // under guide and is then treated as no progress.
            obj = (GuideLiveStatus.Progression) suiviGuide.getAvancement().invoke();
        } catch (Throwable e) {
            obj = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(obj);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("guide", "lire l'avancement du guide", erreur);
        }
        GuideLiveStatus.Progression p = (GuideLiveStatus.Progression) (obj instanceof Failure ? null : obj);
        // This read sits outside the try, so an exception here leaves the read step before
        // anything is posted.
        boolean rattache = ((Boolean) suiviGuide.getRattachement().invoke()).booleanValue();
        suiviGuide.getHote().post(new AfficherProgressionTask(suiviGuide, regle, p, rattache, tour$1));
    }

    private static final void run$lambda$3$lambda$2$lambda$1(SuiviGuide suiviGuide, AvancementGuideTv regle, GuideLiveStatus.Progression p, boolean rattache, LigneAvancementGuideKt$suivreAvancementGuide$tour$1 tour$1) {
        // Once the tracker is closed, the tick returns before re-posting, which ends the loop.
        if (((Boolean) suiviGuide.getFermee().invoke()).booleanValue()) {
            return;
        }
        // No progress is passed as a null label with 0 done out of 0.
        AvancementGuideTv.Affichage affichage = regle.suivant(p != null ? p.getLabel() : null, p != null ? p.getFaits() : 0, p != null ? p.getTotal() : 0, rattache);
        LigneAvancementGuideKt.montrer(suiviGuide, affichage);
        suiviGuide.getHandler().postDelayed(tour$1, 2000L);
    }

    @Override
    public void run() {
        if (!((Boolean) this.guide.getFermee().invoke()).booleanValue()) {
            SuiviGuide suiviGuide = this.guide;
            final AvancementGuideTv avancementGuideTv = this.regle;
            try {
                // If handing the task to the worker throws, the error is dropped; since only the
                // display step re-posts, polling stops here.
                suiviGuide.getFil().invoke(new ProviderOffsetTask(LigneAvancementGuideKt$suivreAvancementGuide$tour$1.this, suiviGuide, avancementGuideTv, (byte) 8));
            } catch (Throwable e) {
            }
        }
    }
}
