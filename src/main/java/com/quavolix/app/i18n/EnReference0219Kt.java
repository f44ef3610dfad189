/*
 * Supplies the French and English texts for editing a subscription's address, username and
 * password, including the validation, saving and duplicate-account messages. They are stored as
 * one map built from Pair pairs and read through a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Has only static members, so callers never need an instance and go straight to the getter.
 */
public final class EnReference0219Kt {
    /**
     * Thirteen pairs in French-then-English order. "Modifier · %1$s" keeps the positional
     * placeholder %1$s in both halves, so formatting it with one argument such as "Maison" gives
     * "Edit · Maison". If either half dropped the placeholder, the argument would go unused; if it
     * were renumbered to %2$s, there would be no argument to fill it. The French guillemets « »
     * become English curly quotes “ ” around the same button name.
     */
    private static final Map<String, String> EN_REFERENCE_0219 = Ranges.mapOf(new Pair("Mot de passe (à saisir)", "Password (to enter)"), new Pair("Mot de passe (vide : inchangé)", "Password (empty: unchanged)"), new Pair("Identifiant obligatoire", "Username required"), new Pair("Mot de passe obligatoire", "Password required"), new Pair("Modifier l’abonnement", "Edit the subscription"), new Pair("Modifier · %1$s", "Edit · %1$s"), new Pair("Changez l’adresse, l’identifiant ou le mot de passe de cet abonnement (après une sauvegarde restaurée, le mot de passe est à saisir). Vos favoris, votre historique et vos réglages sont conservés ; rien n’est téléchargé tant que vous n’avez pas lancé « Mettre à jour ».", "Change the address, username or password of this subscription (after a restored backup, the password must be entered). Your favourites, history and settings are kept; nothing is downloaded until you start “Update”."), new Pair("Abonnement non enregistré : réessayez.", "Subscription not saved: try again."), new Pair("Abonnement enregistré. Utilisez « Mettre à jour » pour recharger les catalogues.", "Subscription saved. Use “Update” to reload the catalogues."), new Pair("Modifier : l’adresse, l’identifiant et le mot de passe de cet abonnement ; il garde ses favoris et son historique.", "Edit: the address, username and password of this subscription; it keeps its favourites and history."), new Pair("Changer d’abonnement est de nouveau instantané : les listes enregistrées sont reprises tout de suite, la mise à jour attend le prochain démarrage.", "Switching subscriptions is instant again: saved lists are used right away, the update waits for the next start."), new Pair("Mes abonnements › Modifier : l’adresse, l’identifiant et le mot de passe de chaque abonnement (utile après une sauvegarde restaurée).", "My subscriptions › Edit: the address, username and password of each subscription (useful after a restored backup)."), new Pair("Un autre abonnement a déjà cette adresse et cet identifiant.", "Another subscription already has this address and username."));

    /**
     * Every call returns the one map instance created when the class initialised.
     */
    public static final Map<String, String> getEN_REFERENCE_0219() {
        return EN_REFERENCE_0219;
    }
}
