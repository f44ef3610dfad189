/*
 * Holds English text for backup, password re-entry and external-player messages. The map is built
 * once at class load by Ranges.mapOf from Pair pairs of French and English, and the getter
 * returns that same map every time.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnSauvegardeLecteur0064Kt {
    /**
     * Format placeholders keep their positions in the English text, so one argument list serves
     * both languages. The three-argument Android key takes an integer first and then two strings:
     * with 13, "X" and "Y" it reads "Android 13: … the external player (X). Y". Two keys both end
     * in "Fermez %1$s avant de continuer." but are distinct strings, so each needs its own entry.
     */
    private static final Map<String, String> EN_SAUVEGARDE_LECTEUR_0064 = Ranges.mapOf(new Pair("Les nouvelles sauvegardes ne contiennent plus vos mots de passe : après une restauration, TvZapeo vous les redemande.", "New backups no longer contain your passwords: after a restore, TvZapeo asks you for them again."), new Pair("le lecteur externe", "the external player"), new Pair("Votre abonnement est déjà utilisé ailleurs. Fermez %1$s avant de continuer.", "Your subscription is already in use elsewhere. Close %1$s before continuing."), new Pair("Fermez %1$s avant de continuer.", "Close %1$s before continuing."), new Pair("Mot de passe à retaper : %1$s", "Password to retype: %1$s"), new Pair("Étape suivante : Connexion, retapez le mot de passe puis validez le fournisseur ; le catalogue se recharge ensuite.", "Next step: Connection, retype the password then validate the provider; the catalogue then reloads."), new Pair("Android %1$d : quavoLix ne peut plus fermer le lecteur externe (%2$s). %3$s", "Android %1$d: quavoLix can no longer close the external player (%2$s). %3$s"), new Pair("Le fournisseur est interrogé.", "The provider is being asked."), new Pair("La personne est prévenue.", "The user is warned."));

    public static final Map<String, String> getEN_SAUVEGARDE_LECTEUR_0064() {
        return EN_SAUVEGARDE_LECTEUR_0064;
    }
}
