/*
 * Puts the clear-voice feature behind one singleton. It reads and toggles the setting through
 * ReglageVoixClaires, builds the translated labels, adds the choice row to a column and hands out
 * the audio processor. RegleVoixClaires decides availability, and that check gates both the row
 * and the processor. Each read or toggle runs in a try/catch that wraps the Throwable in Failure, logs
 * it to Erreurs under the tag voixclaires with a short action text, and falls back to false.
 */
package com.quavolix.app.voixclaires;

import androidx.media3.common.audio.AudioProcessor;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.common.UiKit;

import kotlin.jvm.functions.Function0;
import unnamed.ErreurImpossible;
import kotlin.Unit;
import unnamed.Failure;
import unnamed.ResultUtils;

/**
 * Façade du réglage « voix claires » : état, bascule, libellés, ligne de choix et traitement du son. Le réglage lui-même
 * reste dans [ReglageVoixClaires].
 */
public final class VoixClaires {
    public static final VoixClaires INSTANCE = new VoixClaires();
    private VoixClaires() {}

    /** Vrai quand les voix claires sont actives ; faux si le réglage ne peut pas être lu. */
    public static final boolean actif(Context contexte) {
        Object resultat;
        try {
            // The state is read from niveauEffectif().getActif(), the same effective level that
            // choixEnCours compares with FORT.
            resultat = new ReglageVoixClaires(contexte).niveauEffectif().getActif();
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("voixclaires", "lire le réglage", erreur);
        }
        // On failure resultat is the Failure wrapper and could not be cast, so FALSE replaces it
        // first.
        return (Boolean) (resultat instanceof Failure ? Boolean.FALSE : resultat);
    }

    /**
     * Pose la ligne de choix des voix claires dans la colonne, seulement quand le traitement est disponible (garde
     * [disponible]). Une erreur est notée et la ligne n'est pas posée.
     */
    public final void ajouterLigne(Activity activite, UiKit kit, LinearLayout colonne, Function0 apresChoix) {
        // Without this guard the row would offer a choice for which processeur returns null.
        if (!this.disponible()) {
            return;
        }
        Object resultat;
        try {
            LigneVoixClaires ligne = new LigneVoixClaires(activite, kit, apresChoix);
            colonne.addView(ligne.construire());
            // If construire throws, addView is never reached and the column stays unchanged.
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("voixclaires", "poser la ligne de choix", erreur);
        }
    }

    /**
     * Bascule les voix claires et rend le nouvel état. Quand le son part tel quel à l'ampli, rien n'est basculé : un message
     * le dit et l'état actuel est rendu.
     */
    public static final boolean basculer(Context contexte) {
        Object decodage;
        try {
            // A failure to read the amp-decoding flag is not logged; it counts as false and the
            // toggle goes ahead.
            decodage = new SettingsStore(contexte).ampDecoding();
        } catch (Throwable e) {
            decodage = new Failure(e);
        }
        /* Décodage par l'ampli : le son part tel quel, il n'y a rien à basculer. */
        if ((Boolean) (decodage instanceof Failure ? Boolean.FALSE : decodage)) {
            Toast.makeText(contexte, Tr.INSTANCE.t("Le son part tel quel à l’ampli : utilisez la fonction voix de votre ampli ou de votre barre de son."), Toast.LENGTH_LONG).show();
            // The state is re-read through actif, so the caller can refresh its label even though
            // nothing was changed.
            return actif(contexte);
        }
        Object resultat;
        try {
            // The new state is whatever ReglageVoixClaires.basculer returns; on failure the method
            // answers false.
            resultat = new ReglageVoixClaires(contexte).basculer();
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("voixclaires", "basculer les voix claires", erreur);
        }
        return (Boolean) (resultat instanceof Failure ? Boolean.FALSE : resultat);
    }

    /** Libellé traduit de l'état actuel : « Oui » ou « Non ». */
    public static final String libelle(Context contexte) {
        return actif(contexte) ? Tr.INSTANCE.t("Voix claires : Oui") : Tr.INSTANCE.t("Voix claires : Non");
    }

    /**
     * Passes true to RegleVoixClaires.disponible; ajouterLigne and processeur both rely on this
     * one check.
     */
    public static final boolean disponible() {
        return RegleVoixClaires.INSTANCE.disponible(true);
    }

    /** Le traitement du son, ou null quand il n'est pas disponible. */
    public static final AudioProcessor processeur(Context contexte) {
        return disponible() ? new ProcesseurVoixClaires(contexte) : null;
    }

    /** Libellé traduit du choix en cours, avec le niveau pour les voix claires. */
    public final String choixEnCours(Context contexte) {
        ReglageVoixClaires r = new ReglageVoixClaires(contexte);
        // Unlike actif, nothing here is caught: an exception from ReglageVoixClaires reaches the
        // caller.
        switch (r.choix()) {
            case VOIX_CLAIRES:
                // Any level other than FORT is shown as Moyen.
                return r.niveauEffectif() == RegleVoixClaires.Niveau.FORT ? Tr.INSTANCE.t("Actuellement : Voix claires, Fort") : Tr.INSTANCE.t("Actuellement : Voix claires, Moyen");
            case EGALISEUR:
                return Tr.INSTANCE.t("Actuellement : Égaliseur");
            case ORIGINE:
                return Tr.INSTANCE.t("Actuellement : Son d’origine");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
}
