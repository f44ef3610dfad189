/*
 * Builds the licence settings page: an information row with the licence state, a row that opens
 * the activation page, and a row that re-checks the licence on demand. The state is read once from
 * LicenceApp when remplir runs and is shared by the first two rows. Both the activation callback
 * and the re-check result call redessiner.
 */
package com.quavolix.app.telephone.reglages;

import android.widget.LinearLayout;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.licence.EcransLicence;
import com.quavolix.app.licence.EtatLicence;
import com.quavolix.app.licence.LicenceApp;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.Icone;
import com.quavolix.app.telephone.cadre.RegleTheme;

import unnamed.ArrayUtils;
import kotlin.Unit;

// La licence de l'appli, vue et modifiable depuis les Réglages.
public final class PageLicence extends PageRubrique {
    private final int couleur = RegleTheme.Rubrique.INSTANCE.getLICENCE();
    private final Icone.Forme forme = Icone.Forme.LICENCE;

    public PageLicence(CadreTelephone cadre) {
        super(cadre);
    }

    @Override
    public String getTitre() {
        return Tr.INSTANCE.t("Ma licence");
    }

    @Override
    public Icone.Forme getForme() {
        return forme;
    }

    @Override
    public int getCouleur() {
        return couleur;
    }

    @Override
    public void remplir() {
        // etatConnu gives the state already known on the device; the information row and the
        // activation page both start from this same value.
        final EtatLicence etat = LicenceApp.INSTANCE.etatConnu(getCadre().getActivity());

        final Tr tr = Tr.INSTANCE;
        final LinearLayout ligneEtat = Lignes.INSTANCE.info(getKit(), EcransLicence.INSTANCE.texteEtat(etat), null);

        final LinearLayout ligneLicence = Lignes.INSTANCE.lien(
                getKit(),
                tr.t("Activer ou vérifier ma licence"),
                null,
                null,
                () -> {
                    // The callback receives a new state from the activation page; it does not use
                    // that value and only calls redessiner.
                    getCadre().ouvrir(new PageActivationLicence(getCadre(), etat, false, nouvel -> {
                        redessiner();
                        return Unit.INSTANCE;
                    }));
                    return Unit.INSTANCE;
                }
        );

        final LinearLayout ligneVerifier = Lignes.INSTANCE.lien(
                getKit(),
                tr.t("Vérifier maintenant"),
                null,
                null,
                () -> {
                    // reverifier reports through a callback: a null result means the check could
                    // not be done, anything else is the new EtatLicence.
                    LicenceApp.INSTANCE.reverifier(getCadre().getActivity(), nouvel -> {
                        // Le résultat est affiché sur l'écran
                        getCadre().surEcran(() -> {
                            redessiner();
                            // The redraw comes before the message, and both run inside surEcran;
                            // the message is either the retry text or the new state placed into
                            // the %1$s slot.
                            getCadre().message(

                                    nouvel == null
                                            ?
                                            tr.t("Vérification impossible pour le moment. Réessayez plus tard.")
                                            :
                                            tr.f("Licence vérifiée : %1$s", EcransLicence.INSTANCE.texteEtat((EtatLicence) nouvel))
                            );
                            return Unit.INSTANCE;
                        });
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                }
        );

        section(tr.t("Licence"), ArrayUtils.listOf(new LinearLayout[]{ligneEtat, ligneLicence, ligneVerifier}));
    }
}
