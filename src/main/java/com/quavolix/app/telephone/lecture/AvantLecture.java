/*
 * Gates playback on the phone. verifier first asks the Cast send step, then decides whether to ask
 * before calling suivre, using three inputs: the billed network state, the mobile warning setting
 * and any earlier acceptance. The acceptance is stored on the TelephoneActivity, so one "Regarder"
 * answer covers later checks on that same activity. qualiteFilm combines the same network state
 * with the mobile quality setting and the general film quality limit.
 */
package com.quavolix.app.telephone.lecture;

import android.app.Activity;

import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.telephone.TelephoneActivity;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.pages.plus.EtatReseau;
import com.quavolix.app.telephone.reglages.ReglagesTelephone;
import com.quavolix.app.telephone.reglages.RegleDonneesMobiles;
import com.quavolix.app.ui.common.DialogButtons;

import kotlin.jvm.functions.Function0;

/**
 * Contrôles faits avant une lecture sur le téléphone : l'envoi Cast d'abord, puis,
 * sur réseau facturé, une demande d'accord avant de regarder avec le forfait.
 */
public final class AvantLecture {
    public static final AvantLecture INSTANCE = new AvantLecture();

    private AvantLecture() {
    }

    /**
     * La qualité retenue pour un film, selon le réseau (facturé ou non), la qualité
     * réglée pour le mobile et la limite des réglages.
     */
    public static final SettingsStore.FilmQualityLimit qualiteFilm(CadreTelephone cadre) {
        // The settings are read again on every call, so a change applies to the next film.
        SettingsStore.FilmQualityLimit voulue = new SettingsStore(cadre.getActivity()).filmQualityLimit();
        return RegleDonneesMobiles.INSTANCE.qualiteFilm(
                EtatReseau.INSTANCE.facture(cadre.getActivity()),
                new ReglagesTelephone(cadre.getActivity()).qualiteMobile(), voulue);
    }

    /**
     * Laisse suivre, averti ou non.
     */
    public static final void verifier(CadreTelephone cadre, Function0 suivre) {
        // A false result ends the check here, and suivre is not called in that case.
        if (!CastEnvoi.Companion.avantLecture(cadre.getActivity())) {
            return;
        }
        Activity activite = cadre.getActivity();
        // Any other activity type cannot remember the acceptance. It then counts as never given,
        // so the warning can appear on every check.
        TelephoneActivity telephone = activite instanceof TelephoneActivity ? (TelephoneActivity) activite : null;
        ReglagesTelephone reglages = new ReglagesTelephone(cadre.getActivity());
        boolean avertir = RegleDonneesMobiles.INSTANCE.prevenir(
                EtatReseau.INSTANCE.facture(cadre.getActivity()),
                reglages.prevenirMobile(),
                telephone != null && telephone.getForfaitAccepte$app());
        if (!avertir) {
            suivre.invoke();
            return;
        }
        Tr tr = Tr.INSTANCE;
        // Annuler has no listener, so cancelling only closes the dialog and suivre never runs.
        DialogButtons.INSTANCE.builder(cadre.getActivity()).setMessage(tr.t("Vous n’êtes pas en Wi-Fi. Regarder avec votre forfait ?")).setPositiveButton(tr.t("Regarder"), (dialog, which) -> accepterForfaitCorps(telephone, suivre)).setNegativeButton(tr.t("Annuler"), null).show();
    }

    /**
     * Records the acceptance before running suivre, so a check made from within suivre already
     * sees it.
     */
    private static final void accepterForfaitCorps(TelephoneActivity telephone, Function0 suivre) {
        if (telephone != null) {
            telephone.setForfaitAccepte$app(true);
        }
        suivre.invoke();
    }

}
