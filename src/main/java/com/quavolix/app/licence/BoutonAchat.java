/*
 * Wires the purchase button of a licence dialog to an AchatPlay instance. brancher must be called
 * with the dialog once its buttons exist; it stores the dialog, asks for the price to label the
 * neutral button, and starts a purchase on click. Purchase outcomes arrive in surSuite, which
 * shows a message and, for DEBLOQUER, re-checks the licence and closes the dialog when
 * RegleActivation allows it. Every callback first checks that the dialog is still showing, so
 * answers arriving after it closed change nothing.
 */
package com.quavolix.app.licence;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErreurImpossible;
import kotlin.Unit;

/**
 * Branche le bouton d'achat d'un dialogue : prix renvoyé par Google Play, suite de
 * l'achat affichée, et fermeture du dialogue quand la licence peut être débloquée.
 */
public final class BoutonAchat {

    private final Activity activity;
    private final TextView etat;
    private final boolean enEssai;
    private final Function1 surPrix;
    private final Function1 surDebloque;

    private final AchatPlay achat;
    /**
     * Null until brancher is called; surSuite ignores outcomes while it is null.
     */
    private AlertDialog dialogue;

    public BoutonAchat(Activity activity, TextView etat, boolean enEssai,
                       Function1 surPrix, Function1 surDebloque) {
        this.activity = activity;
        this.etat = etat;
        this.enEssai = enEssai;
        this.surPrix = surPrix;
        this.surDebloque = surDebloque;
        // Purchase outcomes from AchatPlay are routed to surSuite, cast to RegleAchat.Suite.
        this.achat = new AchatPlay(activity, suite -> {
            surSuite((RegleAchat.Suite) suite);
            return Unit.INSTANCE;
        });
    }

    /** Valeurs par défaut selon le masque : pas d'essai, prix ignoré. */
    public BoutonAchat(Activity activity, TextView etat, boolean enEssai,
                       Function1 surPrix, Function1 surDebloque,
                       int masque, DefaultConstructorMarker marqueur) {
        // Bit 4 forces enEssai to false and bit 8 replaces surPrix with a callback that does
        // nothing; masque 12 applies both, masque 0 keeps the passed values.
        this(activity, etat, (masque & 4) != 0 ? false : enEssai,
                (masque & 8) != 0 ? prix -> Unit.INSTANCE : surPrix, surDebloque);
    }

    /**
     * Branche le bouton neutre du dialogue : prix affiché dès qu'il est connu,
     * achat au clic.
     */
    public void brancher(AlertDialog dialogue) {
        this.dialogue = dialogue;
        Button bAchat = dialogue.getButton(AlertDialog.BUTTON_NEUTRAL);
        // AlertDialog.getButton returns null before the dialog is created or when no neutral
        // button was set; then nothing is wired, not even the click.
        if (bAchat == null) {
            return;
        }
        achat.prix(prix -> {
            if (dialogue.isShowing()) {
                // A null price still gets a plain purchase label, but surPrix is only told about a
                // known price.
                bAchat.setText(prix != null ? Tr.INSTANCE.f("Acheter · %1$s", prix) : Tr.INSTANCE.t("Acheter"));
                if (prix != null) {
                    surPrix.invoke(prix);
                }
            }
            return Unit.INSTANCE;
        });
        bAchat.setOnClickListener(v -> {
            // On failure the error text stays until a later non-null price clears it in
            // afficherPrix.
            if (!achat.acheter(activity)) {
                etat.setText(Tr.INSTANCE.t("Achat impossible pour le moment : Google Play ne répond pas."));
                // En cas d'échec, le prix est redemandé pour le bouton.
                achat.prix(prix -> {
                    afficherPrix(dialogue, bAchat, (String) prix);
                    return Unit.INSTANCE;
                });
            }
        });
    }

    public void fermer() {
        achat.fermer();
    }

    private void afficherPrix(AlertDialog dialogue, Button bouton, String prix) {
        if (!dialogue.isShowing()) {
            return;
        }
        // A null price leaves both the button text and the error message unchanged.
        if (prix != null) {
            bouton.setText(Tr.INSTANCE.f("Acheter · %1$s", prix));
            surPrix.invoke(prix);
            etat.setText("");
        }
    }

    private void appliquerEtatLicence(AlertDialog dialogue, EtatLicence etat) {
        if (!dialogue.isShowing()) {
            return;
        }
        // RegleActivation decides from the licence state and whether the trial is running; only
        // then is the dialog dismissed and surDebloque given the state.
        if (RegleActivation.INSTANCE.peutFermer(etat, enEssai)) {
            dialogue.dismiss();
            surDebloque.invoke(etat);
        } else {
            this.etat.setText(Tr.INSTANCE.t("La licence n’est pas encore active."));
        }
    }

    private void surSuite(RegleAchat.Suite suite) {
        // Sans effet si le dialogue n'est plus affiché.
        AlertDialog dialogue = this.dialogue;
        if (dialogue == null || !dialogue.isShowing()) return;
        etat.setText(texteSuite(suite));
        // Only DEBLOQUER triggers a new licence check; every other outcome just shows its message.
        if (suite == RegleAchat.Suite.DEBLOQUER) {
            LicenceApp.INSTANCE.reverifier(activity, licence -> {
                appliquerEtatLicence(dialogue, (EtatLicence) licence);
                return Unit.INSTANCE;
            });
        }
    }

    private String texteSuite(RegleAchat.Suite suite) {
        switch (suite) {
            case DEBLOQUER:
                return Tr.INSTANCE.t("Achat enregistré : vérification de la licence…");
            case EN_ATTENTE:
                return Tr.INSTANCE.t("Paiement en attente : la licence s’activera dès que Google aura confirmé le paiement.");
            case REFUSE:
                return Tr.INSTANCE.t("Google ne reconnaît pas cet achat.");
            case DEJA_UTILISE:
                return Tr.INSTANCE.t("Cet achat a déjà servi pour un autre appareil.");
            case PLUS_TARD:
                return Tr.INSTANCE.t("Achat reçu : la licence sera activée dès que le serveur aura pu le vérifier.");
            case ANNULE:
                return Tr.INSTANCE.t("Achat annulé.");
            case GOOGLE_INDISPONIBLE:
                return Tr.INSTANCE.t("Achat impossible pour le moment : Google Play ne répond pas.");
            case REMBOURSE:
                return Tr.INSTANCE.t("Cet achat a été remboursé ou annulé.");
            case ENVOI:
                return Tr.INSTANCE.t("Vérification en cours…");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
}
