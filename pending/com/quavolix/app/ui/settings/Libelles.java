/*
 * Holds shared, translated settings labels, each one fetched through Tr when it is called, plus a
 * helper that passes its argument through.
 */
package com.quavolix.app.ui.settings;

import com.quavolix.app.i18n.Tr;

public final class Libelles {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final Libelles INSTANCE = new Libelles();

    private Libelles() {
    }

    public final String ampli() {
        return Tr.INSTANCE.t("Son par l’ampli ou la barre de son");
    }

    public final String petiteBox() {
        return Tr.INSTANCE.t("Appareil peu puissant");
    }

    public final String petiteBoxAuto() {
        return Tr.INSTANCE.t("Réglé automatiquement");
    }

    public final String reconstruireBase() {
        return Tr.INSTANCE.t("Recharger tout le catalogue depuis le fournisseur");
    }

    public final String viderCache() {
        return Tr.INSTANCE.t("Libérer de la place");
    }

    public final String rapportsTexte() {
        return Tr.INSTANCE.t("Aide à corriger les problèmes. Aucune donnée personnelle.");
    }

    public final String ajoutezUnFournisseur() {
        return Tr.INSTANCE.t("Ajoutez un abonnement dans la rubrique Mes abonnements.");
    }

    /**
     * Returns its argument unchanged; lecteursDeSecours uses it to pass "" as the default key of
     * the player choice row.
     */
    public final <T> T defaut(T t) {
        return t;
    }
}
