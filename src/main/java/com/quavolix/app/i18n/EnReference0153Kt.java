/*
 * Supplies the English values for the trial-end reminder, the activation screen and its payment
 * and help texts, keyed by the French wording. The pairs are collected into one static map on
 * first use and exposed through a single getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0153Kt {
    /**
     * Each placeholder is carried over unchanged, so a value passed as %1$s, such as a time, lands
     * in the matching slot of the sentence in both languages. Some pairs, like "24 h", map to
     * identical text, which keeps the key findable even though the wording does not change.
     */
    private static final Map<String, String> EN_REFERENCE_0153 = Ranges.mapOf(new Pair("Licence : un rappel unique quand il reste moins de 24 h d’essai ; écran d’activation plus clair (prix visible, deux façons de payer, aide) ; la lecture s’arrête vraiment pendant le blocage.", "Licence: a single reminder when less than 24 h of trial remain; clearer activation screen (price shown, two ways to pay, help); playback really stops while blocked."), new Pair("Votre essai gratuit est terminé", "Your free trial has ended"), new Pair("Activez TvZapeo pour continuer à regarder vos chaînes.", "Activate TvZapeo to keep watching your channels."), new Pair("une seule fois · pour cet appareil · pas d’abonnement", "one time only · for this device · no subscription"), new Pair("une seule fois · pour cet appareil", "one time only · for this device"), new Pair("Paiement sécurisé par Google Play, avec votre compte Google", "Secure payment by Google Play, with your Google account"), new Pair("Déjà payé : vérifier", "Already paid: check"), new Pair("J’ai payé : vérifier", "I have paid: check"), new Pair("Aide : %1$s", "Help: %1$s"), new Pair("Scannez le QR code avec votre téléphone", "Scan the QR code with your phone"), new Pair("ou allez sur", "or go to"), new Pair("et tapez ce code :", "and type this code:"), new Pair("Acheter · %1$s", "Buy · %1$s"), new Pair("Moins de 24 h d’essai", "Less than 24 h of trial left"), new Pair("24 h", "24 h"), new Pair("Votre essai se termine demain à %1$s", "Your trial ends tomorrow at %1$s"), new Pair("Votre essai se termine aujourd’hui à %1$s", "Your trial ends today at %1$s"), new Pair("Pas d’abonnement, mises à jour comprises. Vous gardez vos chaînes, favoris et réglages.", "No subscription, updates included. You keep your channels, favourites and settings."));

    /**
     * Every call returns the same static map.
     */
    public static final Map<String, String> getEN_REFERENCE_0153() {
        return EN_REFERENCE_0153;
    }
}
