/*
 * Posts confirmation messages after actions the user asked for. Each public method passes a fixed
 * title and body through Tr, using Tr.f to fill placeholders, and hands them to
 * BoiteMessages.demande via envoyer. envoyer wraps that call so any Throwable is recorded by
 * Erreurs.noter under the "messages" category instead of reaching the caller. The methods keep no
 * state, so they can be called in any order.
 */
package com.quavolix.app.messagesclient;

import android.content.Context;

import com.quavolix.app.cheminreglages.CheminReglages;
import com.quavolix.app.cheminreglages.DestinationReglage;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;

import unnamed.Failure;
import unnamed.Result;
import kotlin.Unit;

/**
 * LES CONFIRMATIONS — un message après une action demandée par l'utilisateur.
 */
public final class MessagesDemande {

    public static final MessagesDemande INSTANCE = new MessagesDemande();

    private MessagesDemande() {
    }

    /**
     * Ne JETTE JAMAIS : un échec est seulement noté dans les erreurs.
     */
    private static final void envoyer(Context ctx, String titre, String texte) {
        // The outcome is held as Unit on success or as a Failure wrapping the error;
        // Result.exceptionOrNull then pulls out the error, if there is one.
        Object o;
        try {
            BoiteMessages.INSTANCE.demande(ctx, titre, texte);
            o = Unit.INSTANCE;
        } catch (Throwable e) {
            o = new Failure(e);
        }
        Throwable e = Result.exceptionOrNull(o);
        if (e != null) {
            Erreurs.INSTANCE.noter("messages", "ajouter un message de demande", e);
        }
    }

    /** La mise à jour a été arrêtée par l'utilisateur. */
    public static final void miseAJourArretee(Context ctx) {
        envoyer(ctx,
                Tr.INSTANCE.t("Mise à jour arrêtée"),
                Tr.INSTANCE.t("Vous avez arrêté la mise à jour. Vos listes déjà enregistrées sont gardées."));
    }

    /** La mise à jour demandée est terminée. */
    public static final void miseAJourTerminee(Context ctx) {
        envoyer(ctx,
                Tr.INSTANCE.t("Mise à jour terminée"),
                Tr.INSTANCE.t("La mise à jour que vous avez demandée est terminée : vos chaînes, vos films et vos séries sont à jour."));
    }

    /** Le guide a été rechargé à la demande. */
    public static final void guideRecharge(Context ctx) {
        envoyer(ctx,
                Tr.INSTANCE.t("Guide rechargé"),
                Tr.INSTANCE.t("Le guide que vous avez demandé est rechargé."));
    }

    /**
     * Le cache a été nettoyé.
     *
     * @param mo la place libérée, en Mo
     */
    public static final void cacheNettoye(Context ctx, int mo) {
        String titre = "Cache nettoyé";
        // Tr.f fills the %1$d placeholder with mo.
        String phrase = "Le cache est nettoyé : %1$d Mo libérés. Vos réglages, vos favoris et vos listes sont gardés.";

        envoyer(ctx,
                Tr.INSTANCE.t(titre),
                Tr.INSTANCE.f(phrase, mo));
    }

    public static final void copieEnregistree(Context ctx) {
        String titre = "Copie de la configuration enregistrée";

        String reste = "La copie de votre configuration est enregistrée et vérifiée. Attendez quelques secondes avant de retirer la clé.";

        envoyer(ctx, Tr.INSTANCE.t(titre), Tr.INSTANCE.t(reste));
    }

    public static final void configurationSauvegardee(Context ctx) {
        String titre = "Configuration sauvegardée";
        // The %1$s placeholder receives the settings path that CheminReglages.ici returns for the
        // SAUVEGARDE destination, telling the user where the copy can be restored from.
        String reste = "Votre configuration est sauvegardée. Vous pourrez la remettre depuis %1$s.";

        envoyer(ctx, Tr.INSTANCE.t(titre),
                Tr.INSTANCE.f(reste, CheminReglages.INSTANCE.ici(DestinationReglage.SAUVEGARDE)));
    }

    public static final void configurationRemise(Context ctx) {
        String titre = "Configuration remise";

        String reste = "Votre configuration est remise. Vérifiez votre abonnement.";

        envoyer(ctx, Tr.INSTANCE.t(titre), Tr.INSTANCE.t(reste));
    }
}
