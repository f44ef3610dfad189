/*
 * Runs up to four checks on the active profile's guide and packs the answers into a
 * LecturesGuideFond. Each of the first three checks wraps its call in a try. A thrown error
 * becomes a Failure, is logged through Erreurs under "epg", and is then read as false, so one
 * failing check does not stop the others. When a provider to resume is given, the provider and
 * copy checks are skipped and stay false.
 */
package com.quavolix.app.hote;

import com.quavolix.app.MainActivity;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.EpgGuideFournisseurKt;
import com.quavolix.app.messages.Erreurs;

import unnamed.Failure;
import unnamed.Result;

/**
 * Lectures rapides de l'état du guide pour le profil actif. Une lecture en
 * erreur est notée puis lue comme « non ».
 */
public final class LecturesGuideFondKt {

    /**
     * If ageExpire is true, the public-guide check is skipped. If fournisseurAReprendre is
     * non-null, the last three answers are forced to false. Example: with ageExpire=false and
     * fournisseurAReprendre="x", only alternativesNeedRefresh is called.
     */
    public static final LecturesGuideFond lireLecturesGuideFond(MainActivity activity, ConnectionProfile profile, boolean ageExpire, String fournisseurAReprendre, long maintenant) {
        activity.getClass();
        profile.getClass();
        boolean pays;
        if (!ageExpire) {
            Object resultat;
            try {
                resultat = activity.getEpgManager$app().alternativesNeedRefresh(profile, maintenant);
            } catch (Throwable e) {
                resultat = new Failure(e);
            }
            Throwable erreur = Result.exceptionOrNull(resultat);
            if (erreur != null) {
                Erreurs.INSTANCE.noter("epg", "vérifier si les guides publics sont à actualiser", erreur);
            }
            // On success, resultat holds the Boolean returned by the call. On Failure, the error
            // has already been logged and the answer becomes false.
            pays = (Boolean) (resultat instanceof Failure ? Boolean.FALSE : resultat);
        } else {
            pays = false;
        }
        boolean fournisseur;
        if (fournisseurAReprendre == null) {
            Object resultat;
            try {
                resultat = EpgGuideFournisseurKt.guideFournisseurEnAttente(activity.getEpgManager$app(), profile);
            } catch (Throwable e) {
                resultat = new Failure(e);
            }
            Throwable erreur = Result.exceptionOrNull(resultat);
            if (erreur != null) {
                Erreurs.INSTANCE.noter("epg", "vérifier si le guide du fournisseur attend sa lecture", erreur);
            }
            fournisseur = (Boolean) (resultat instanceof Failure ? Boolean.FALSE : resultat);
        } else {
            fournisseur = false;
        }
        boolean copieAReprendre;
        if (fournisseurAReprendre == null) {
            Object resultat;
            try {
                // The && short-circuits, so providerGuideEnPause is asked only when a copy is
                // waiting. A paused provider guide turns the answer false.
                resultat = EpgGuideFournisseurKt.copieGuideAReprendre(activity.getEpgManager$app())
                        && !activity.getEpgManager$app().providerGuideEnPause(profile);
            } catch (Throwable e) {
                resultat = new Failure(e);
            }
            Throwable erreur = Result.exceptionOrNull(resultat);
            if (erreur != null) {
                Erreurs.INSTANCE.noter("epg", "vérifier si la copie du guide attend sa reprise", erreur);
            }
            copieAReprendre = (Boolean) (resultat instanceof Failure ? Boolean.FALSE : resultat);
        } else {
            copieAReprendre = false;
        }
        // This call has no try around it, so an exception from copieDuJourDue reaches the caller
        // instead of becoming false.
        boolean copie = fournisseurAReprendre == null && CopieGuideFondKt.copieDuJourDue(activity, profile);
        return new LecturesGuideFond(pays, copie, fournisseur, copieAReprendre);
    }
}
