/*
 * Gives the French and English texts for saving a subscription, showing its password and keeping
 * passwords in backups, as a shared map returned by a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0220Kt {
    /**
     * Four pairs, French first. The bare "Mot de passe" is a different string from the longer
     * password labels of EnReference0219Kt, so it needs its own pair.
     */
    private static final Map<String, String> EN_REFERENCE_0220 = Ranges.mapOf(new Pair("Enregistrement de l’abonnement…", "Saving the subscription…"), new Pair("Mes abonnements › Modifier : le mot de passe est écrit en clair, et l’enregistrement ne bloque plus l’appli.", "My subscriptions › Edit: the password is shown in clear, and saving no longer freezes the app."), new Pair("Sauvegarde : les mots de passe des abonnements sont gardés (chiffrés) et remis à la restauration.", "Backup: subscription passwords are kept (encrypted) and put back on restore."), new Pair("Mot de passe", "Password"));

    public static final Map<String, String> getEN_REFERENCE_0220() {
        return EN_REFERENCE_0220;
    }
}
