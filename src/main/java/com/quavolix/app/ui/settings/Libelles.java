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

    public static String ampli() {
        return Tr.INSTANCE.t("Son par l’ampli ou la barre de son");
    }

    public static String petiteBox() {
        return Tr.INSTANCE.t("Appareil peu puissant");
    }

    public static String petiteBoxAuto() {
        return Tr.INSTANCE.t("Réglé automatiquement");
    }

    public static String reconstruireBase() {
        return Tr.INSTANCE.t("Recharger tout le catalogue depuis le fournisseur");
    }

    public static String viderCache() {
        return Tr.INSTANCE.t("Libérer de la place");
    }

    public static String rapportsTexte() {
        return Tr.INSTANCE.t("Aide à corriger les problèmes. Aucune donnée personnelle.");
    }

    public static String ajoutezUnFournisseur() {
        return Tr.INSTANCE.t("Ajoutez un abonnement dans la rubrique Mes abonnements.");
    }

    /**
     * Returns its argument unchanged; lecteursDeSecours uses it to pass "" as the default key of
     * the player choice row.
     */
    public static <T> T defaut(T t) {
        return t;
    }
}
