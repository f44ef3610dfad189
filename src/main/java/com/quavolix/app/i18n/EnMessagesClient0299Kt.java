/*
 * Maps the French title and diagnostic description of the provider-in-difficulty notice to
 * English, through a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnMessagesClient0299Kt {

    /**
     * The English body escapes its inner quotes as \" where the French uses guillemets; only the
     * quoting style differs.
     */
    private static final Map<String, String> EN_MESSAGES_CLIENT_0299 = Ranges.mapOf(new Pair("Fournisseur en difficulté", "Provider in difficulty"), new Pair("Le fournisseur de l’abonnement a échoué de façon répétée alors qu’internet répond : un message « Votre fournisseur » est affiché à la personne. Le cas et les chiffres techniques sont ci-dessous. Diagnostic seulement.", "The subscription's provider failed repeatedly while the internet was working: a \"Your provider\" message is shown to the person. The case and the technical figures are below. Diagnostics only."));

    public static final Map<String, String> getEN_MESSAGES_CLIENT_0299() {
        return EN_MESSAGES_CLIENT_0299;
    }
}
