/*
 * Supplies the text of the zapping help: the end-of-list warning and the table of keys with what
 * each one does. Every string goes through Tr.
 */
package com.quavolix.app.zapping;

import com.quavolix.app.i18n.Tr;

import java.util.List;

import kotlin.Pair;
import unnamed.ArrayUtils;

/**
 * La boussole du zapping : les touches que l'utilisateur a sous la main pendant le zapping. Les libellés disent ce
 * que le BOUTON FAIT, pas quel événement Android il émet.
 */
public final class ZappingAide {
    public static final ZappingAide INSTANCE = new ZappingAide();
    private ZappingAide() {}

    /**
     * True means the end of the list was reached and the next press wraps to the start; false is
     * the mirror case at the start.
     */
    public static final String avertissement(boolean revientFin) {
        return revientFin
            ? Tr.INSTANCE.t("Fin de la liste • appuyez encore pour revenir au début")
            : Tr.INSTANCE.t("Début de la liste • appuyez encore pour aller à la fin");
    }

    public final List<Pair> lignes() {
        // Builds eight Pair entries anew on every call, each with the key label first and its
        // explanation second, and translates them each time.
        return ArrayUtils.listOf(new Pair[]{new Pair(Tr.INSTANCE.t("▲ ▼  (barre cachée)"), Tr.INSTANCE.t("Chaîne suivante / précédente dans la liste affichée. Début ou fin de liste : un message, puis un 2e appui passe de l’autre côté.")), new Pair(Tr.INSTANCE.t("CH+  CH-"), Tr.INSTANCE.t("Comme ▲ ▼ (aussi Page ▲ ▼ et Suivant / Précédent).")), new Pair(Tr.INSTANCE.t("0 à 9"), Tr.INSTANCE.t("Numéro de chaîne : 1 puis 2 = chaîne 12 de la liste.")), new Pair(Tr.INSTANCE.t("0  /  Dernière chaîne"), Tr.INSTANCE.t("Retour à la chaîne regardée juste avant.")), new Pair(Tr.INSTANCE.t("OK  ◀  ▶  Menu"), Tr.INSTANCE.t("Affiche la barre de commandes (Pause, Format, Audio, Sous-titres, Son, EPG, Veille, Infos).")), new Pair(Tr.INSTANCE.t("▲ (dans la barre)"), Tr.INSTANCE.t("Ligne de temps : revenir en arrière dans le direct. ⏪ ⏩ : ±1 minute.")), new Pair(Tr.INSTANCE.t("Retour"), Tr.INSTANCE.t("Cache la barre, puis quitte le plein écran.")), new Pair(Tr.INSTANCE.t("Chaînes zappées"), Tr.INSTANCE.t("Seule la dernière chaîne est ouverte : le fournisseur n’est pas sollicité pour les chaînes traversées."))});
    }
}
