/*
 * Maps the French texts for buying a licence in the store to English, from the buy button through
 * each purchase outcome. One static getter hands out the whole map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0129Kt {
    /**
     * Keys are matched character for character. Some use the typographic apostrophe and others the
     * ASCII one, so a caller must pass the exact French form. "Acheter" and "Acheter (%1$s)" are
     * separate keys, and only the second takes a string argument.
     */
    private static final Map<String, String> EN_REFERENCE_0129 = Ranges.mapOf(new Pair("Acheter", "Buy"), new Pair("Acheter (%1$s)", "Buy (%1$s)"), new Pair("Achat impossible pour le moment : Google Play ne répond pas.", "Purchase not possible right now: Google Play is not responding."), new Pair("Achat enregistré : vérification de la licence\u2026", "Purchase recorded: checking the licence\u2026"), new Pair("Paiement en attente : la licence s\u2019activera dès que Google aura confirmé le paiement.", "Payment pending: the licence will be activated as soon as Google confirms the payment."), new Pair("Google ne reconnaît pas cet achat.", "Google does not recognise this purchase."), new Pair("Cet achat a déjà servi pour un autre appareil.", "This purchase has already been used for another device."), new Pair("Achat reçu : la licence sera activée dès que le serveur aura pu le vérifier.", "Purchase received: the licence will be activated as soon as the server has checked it."), new Pair("Achat annulé.", "Purchase cancelled."), new Pair("Version Google Play : la licence s'achète dans l'appli (bouton « Acheter »).", "Google Play version: the licence is bought in the app (« Buy » button)."));

    /**
     * Returns the same map instance on every call.
     */
    public static final Map<String, String> getEN_REFERENCE_0129() {
        return EN_REFERENCE_0129;
    }
}
