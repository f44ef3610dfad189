/*
 * Maps French texts about a busy provider, deferred catalogue loading and subscription switching
 * to their English forms. They are held in one static map that the getter returns unchanged on
 * every call.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0221Kt {
    /**
     * Five French-then-English pairs. The two "se chargeront au prochain démarrage" sentences
     * differ only in "films" versus "séries", so each needs its own pair. The settings path keeps
     * the same "›" separator character in both languages.
     */
    private static final Map<String, String> EN_REFERENCE_0221 = Ranges.mapOf(new Pair("Votre fournisseur est occupé, la fiche arrive…", "Your provider is busy, the details are coming…"), new Pair("Les films de cet abonnement se chargeront au prochain démarrage, ou avec Réglages › Mes abonnements › Mettre à jour.", "The movies of this subscription will load at the next start, or with Settings › My subscriptions › Update."), new Pair("Les séries de cet abonnement se chargeront au prochain démarrage, ou avec Réglages › Mes abonnements › Mettre à jour.", "The series of this subscription will load at the next start, or with Settings › My subscriptions › Update."), new Pair("Fiches des films et des séries : elles passent avant la copie du guide, et la fiche dit quand le fournisseur est occupé.", "Movie and series details: they now come before the guide copy, and the details page says when the provider is busy."), new Pair("Changement d’abonnement : le guide, les formats et les pauses de l’ancien abonnement ne servent plus jamais au nouveau.", "Subscription change: the guide, formats and pauses of the previous subscription are never used for the new one."));

    public static final Map<String, String> getEN_REFERENCE_0221() {
        return EN_REFERENCE_0221;
    }
}
