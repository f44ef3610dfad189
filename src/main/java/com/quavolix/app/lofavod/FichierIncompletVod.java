/*
 * Decides what happens when film playback fails because a requested position lies beyond the
 * file's real size. surErreur first checks whether indexless reading has reached the true end of
 * the file. Otherwise it looks for a PositionHorsFichier in the error's cause chain and asks
 * RegleFichierIncomplet for the origin and the next step. It then either restarts the same URL
 * from zero in indexless mode or stops and shows an "incomplete" failure. Every outcome is written
 * to the ligne callback, and to the engine's journal when there is one.
 */
package com.quavolix.app.lofavod;

import androidx.media3.common.PlaybackException;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.vod.player.PlaybackJournal;
import com.quavolix.app.vod.player.VodAffichageKt;
import com.quavolix.app.vod.player.VodFullscreenPlayer;
import com.quavolix.app.vod.player.VodPlayerEngine;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import unnamed.ErreurImpossible;
import unnamed.ThemeColors;

/**
 * Traite, pendant la lecture d'un film, le refus d'une position au-delà de la
 * taille réelle du fichier.
 */
public final class FichierIncompletVod {

    private final Function1 ligne;
    private final Function2 reprendre;

    /** Le traitement est toujours actif. */
    private final boolean getActif() {
        return true;
    }

    public FichierIncompletVod(VodFullscreenPlayer ecran, VodPlayerEngine engine, Function1<? super String, Unit> ligne, Function2<? super String, ? super Long, Unit> reprendre) {
        ecran.getClass();
        engine.getClass();
        ligne.getClass();
        reprendre.getClass();
        this.ecran = ecran;
        this.engine = engine;
        this.ligne = ligne;
        this.reprendre = reprendre;
    }

    /** Vrai si la lecture sans index a atteint la fin réelle du fichier. */
    public final boolean finReelle() {
        if (!getActif()) return false;
        // Both conditions must hold: the engine must be reading the last URL without an index, and
        // it must have reported reaching the real end.
        return RegleFichierIncomplet.INSTANCE.finDuFichier(engine.sansIndex(ecran.getLastUrl$app()), engine.getFinReelleAtteinte$app());
    }

    /** À l'ouverture, la lecture sans index est désactivée. */
    public final void ouverture() {
        // Passing null clears any URL left from a previous film. Without this, suite() could see
        // sansIndex as true and would never offer the indexless retry.
        engine.lireSansIndex(null);
    }

    /**
     * Traite une erreur du lecteur due à une position hors du fichier.
     *
     * @param lectureCommencee des octets ont déjà été lus.
     * @param reprise ce lancement vient d'une reprise.
     * @param deplacement l'opération en cours, ou l'échec, était un déplacement.
     * @param actionEchec exécutée quand la fin réelle du fichier est atteinte.
     * @return vrai si l'erreur a été traitée.
     */
    public final boolean surErreur(PlaybackException e, boolean lectureCommencee, boolean reprise, boolean deplacement, Function0 actionEchec) {
        e.getClass();
        actionEchec.getClass();
        if (!getActif()) return false;
        String lecteTexte = ecran.getLastUrl$app();
        // With no last URL there is nothing to restart, so the error is left to other handlers.
        if (lecteTexte == null) return false;

        // This check comes before the position check. Once bytes have been read in indexless mode,
        // hitting the real end counts as the film finishing, not as a failure.
        if (lectureCommencee && finReelle()) {
            ligne.invoke("Fichier incomplet : fin r\u00e9elle du fichier atteinte, film termin\u00e9");
            actionEchec.invoke();
            return true;
        }

        RegleFichierIncomplet regle = RegleFichierIncomplet.INSTANCE;
        PositionHorsFichier signale = regle.trouver(e);
        // Errors whose cause chain holds no out-of-file position, and no HTTP 416, are not handled
        // here, and false is returned.
        if (signale == null) return false;

        Conteneur conteneur = engine.getConteneurLu$app();
        if (conteneur == null) conteneur = Conteneur.INCONNU;
        RegleFichierIncomplet.Origine origine = regle.origine(lectureCommencee, reprise, deplacement);
        // suite() only picks SANS_INDEX when the URL is not yet read without an index. After the
        // restart below, a second refusal on the same URL therefore goes to INCOMPLET instead of
        // looping.
        RegleFichierIncomplet.Suite suite = regle.suite(conteneur, origine, engine.sansIndex(lecteTexte));

        ligne.invoke(ThemeColors.append(ThemeColors.append(new StringBuilder(), "Fichier incomplet : position ", signale.getPositionDemandee(), " au-del\u00e0 de la taille r\u00e9elle ").append(signale.getTailleReelle()).append(" (").append(origine.getTexte()), ", ", conteneur.getCle(), ") : ", suite.getTexte()).toString());
        PlaybackJournal journal = engine.getJournal$app();
        if (journal != null) {
            journal.precision(regle.ligneErreur(signale, conteneur, origine, suite));
        }

        switch (suite) {
            case SANS_INDEX: {
                PlaybackJournal journal1 = engine.getJournal$app();
                if (journal1 != null) {
                    journal1.suiviSiRepartie(regle.texteSuivi(signale, conteneur, origine));
                }
                /* Relit le fichier depuis le début, sans index. */
                engine.lireSansIndex(lecteTexte);
                // The failed flag is cleared so that the splash and status refresh treat this as a
                // fresh start, not a failure.
                ecran.setFailed$app(false);
                VodAffichageKt.showSplash(ecran, VodAffichageKt.isSeries(ecran));
                engine.stop();
                VodAffichageKt.refreshStatus(ecran);
                reprendre.invoke(lecteTexte, 0L);
                return true;
            }
            case INCOMPLET: {
                engine.stop();
                ecran.montrerEchec(e, Tr.INSTANCE.t("Ce film est incomplet chez le fournisseur"));
                return true;
            }
        }
        // Reached only for a Suite value that the switch above does not list.
        ErreurImpossible.throwNoBranch();
        return false;
    }

    private final VodFullscreenPlayer ecran;
    private final VodPlayerEngine engine;
}
