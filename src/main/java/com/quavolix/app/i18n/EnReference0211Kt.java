/*
 * Collects the French provider error and refusal messages of this set with their English wording,
 * each as one Pair, and builds them once into the static map the getter returns. Full sentences
 * meant for the user sit beside short lowercase phrases, with a one-line release note at the end.
 * One entry is a format string whose integer a caller fills in before display.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0211Kt {
    /**
     * The retry message holds %1$d, an integer argument, in both languages: with 30 it reads
     * trying again in 30 s. Both sides must keep the same placeholder index and type, or a
     * formatter given an int would show the wrong value or fail. Short entries such as unexpected
     * error and provider busy or unavailable start in lowercase and end without a period, like
     * their French source. The first two entries differ only in their last sentence, so each needs
     * its own row.
     */
    private static final Map<String, String> EN_REFERENCE_0211 = Ranges.mapOf(new Pair("Le fournisseur n’a peut-être pas encore libéré la connexion d’avant. Choisissez la chaîne à nouveau dans une minute.", "The provider may not have released the previous connection yet. Choose the channel again in a minute."), new Pair("Le fournisseur n’a peut-être pas encore libéré la connexion d’avant. Réessayez dans une minute.", "The provider may not have released the previous connection yet. Try again in a minute."), new Pair("La connexion d’avant n’est peut-être pas encore libérée : nouvel essai dans %1$d s.", "The previous connection may not have been released yet: trying again in %1$d s."), new Pair("Le fournisseur refuse l’accès. Vérifiez votre abonnement.", "The provider is refusing access. Check your subscription."), new Pair("Le fournisseur a refusé la demande. Réessayez dans un instant.", "The provider refused the request. Try again in a moment."), new Pair("accès refusé par le fournisseur : vérifiez l’abonnement", "access refused by the provider: check the subscription"), new Pair("trop de demandes : le fournisseur limite les connexions", "too many requests: the provider limits connections"), new Pair("connexion déjà utilisée : le fournisseur n’accepte qu’une connexion à la fois", "connection already in use: the provider accepts only one connection at a time"), new Pair("contenu introuvable chez le fournisseur", "content not found at the provider"), new Pair("fournisseur occupé ou indisponible", "provider busy or unavailable"), new Pair("réponse inattendue du fournisseur", "unexpected response from the provider"), new Pair("Adresse du fournisseur introuvable. Vérifiez l’adresse saisie.", "Provider address not found. Check the address you entered."), new Pair("erreur inattendue", "unexpected error"), new Pair("Cette vidéo n’est plus disponible chez le fournisseur.", "This video is no longer available from the provider."), new Pair("Cette vidéo ne peut pas être lue par la TV (format non pris en charge).", "This video cannot be played by the TV (format not supported)."), new Pair("Vous pouvez l’ouvrir avec un autre lecteur (Nova Player sur télé, VLC sur tablette). Il recevra l’adresse de la vidéo, mot de passe compris.", "You can open it with another player (Nova Player on TV, VLC on tablet). It will receive the video’s address, password included."), new Pair("Cette émission n’est plus disponible chez le fournisseur.", "This programme is no longer available from the provider."), new Pair("Cette émission ne peut pas être lue par la TV (format non pris en charge).", "This programme cannot be played by the TV (format not supported)."), new Pair("Le fournisseur refuse l’accès au compte.", "The provider is refusing access to the account."), new Pair("Le fournisseur demande d’attendre avant une nouvelle lecture. Réessayez dans un moment.", "The provider asks you to wait before a new playback. Try again in a moment."), new Pair("Messages plus justes quand le fournisseur refuse ou fait attendre (TV, replay, films) ; « peut-être » quand l’appli ne peut pas savoir si un autre appareil utilise l’abonnement.", "More accurate messages when the provider refuses or makes you wait (TV, replay, movies); “may” when the app cannot know whether another device is using the subscription."));

    /**
     * Hands back the single map built when the class loads; every call returns the same object.
     */
    public static final Map<String, String> getEN_REFERENCE_0211() {
        return EN_REFERENCE_0211;
    }
}
