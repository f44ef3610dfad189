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

public final class TourAvancementGuide implements Runnable {
    final SuiviGuide guide;
    final AvancementGuideTv regle;

    public TourAvancementGuide(SuiviGuide guide, AvancementGuideTv regle) {
        this.guide = guide;
        this.regle = regle;
    }

    public static void afficher(SuiviGuide suiviGuide, AvancementGuideTv regle, GuideLiveStatus.Progression progression, boolean rattache, TourAvancementGuide tour) {
        afficherSurHote(suiviGuide, regle, progression, rattache, tour);
    }

    public static void lireAvancement(TourAvancementGuide tour, SuiviGuide suiviGuide, AvancementGuideTv regle) {
        lireAvancementSurFil(tour, suiviGuide, regle);
    }

    // Lu sur le fil de travail, puis affiché sur le fil de l'hôte
    private static final void lireAvancementSurFil(TourAvancementGuide tour, SuiviGuide suiviGuide, AvancementGuideTv regle) {
        Object lu;
        try {
            // Any throwable from the reader, including a failed cast, becomes a Failure, is logged
            // under guide and is then treated as no progress.
            lu = (GuideLiveStatus.Progression) suiviGuide.getAvancement().invoke();
        } catch (Throwable e) {
            lu = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(lu);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("guide", "lire l'avancement du guide", erreur);
        }
        GuideLiveStatus.Progression progression = (GuideLiveStatus.Progression) (lu instanceof Failure ? null : lu);
        // This read sits outside the try, so an exception here leaves the read step before
        // anything is posted.
        boolean rattache = ((Boolean) suiviGuide.getRattachement().invoke()).booleanValue();
        suiviGuide.getHote().post(new AfficherProgressionTask(suiviGuide, regle, progression, rattache, tour));
    }

    private static final void afficherSurHote(SuiviGuide suiviGuide, AvancementGuideTv regle, GuideLiveStatus.Progression progression, boolean rattache, TourAvancementGuide tour) {
        // Once the tracker is closed, the tick returns before re-posting, which ends the loop.
        if (((Boolean) suiviGuide.getFermee().invoke()).booleanValue()) {
            return;
        }
        // No progress is passed as a null label with 0 done out of 0.
        AvancementGuideTv.Affichage affichage = regle.suivant(progression != null ? progression.getLabel() : null, progression != null ? progression.getFaits() : 0, progression != null ? progression.getTotal() : 0, rattache);
        LigneAvancementGuideKt.montrer(suiviGuide, affichage);
        suiviGuide.getHandler().postDelayed(tour, 2000L);
    }

    @Override
    public void run() {
        if (!((Boolean) this.guide.getFermee().invoke()).booleanValue()) {
            SuiviGuide suiviGuide = this.guide;
            final AvancementGuideTv avancementGuideTv = this.regle;
            try {
                // If handing the task to the worker throws, the error is dropped; since only the
                // display step re-posts, polling stops here.
                suiviGuide.getFil().invoke(new ProviderOffsetTask(TourAvancementGuide.this, suiviGuide, avancementGuideTv, (byte) 8));
            } catch (Throwable e) {
            }
        }
    }
}
