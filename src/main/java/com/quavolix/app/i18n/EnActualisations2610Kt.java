/*
 * Supplies the English strings for the updates page (catalogues, update at startup and programme
 * guides) as French-to-English pairs held in one static map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Traductions anglaises de la page « Actualisations ».
 */
public final class EnActualisations2610Kt {

    /**
     * Built once when the class loads. Capitalised rows stay capitalised in English, and the
     * catalogue-update row keeps its single %1$s string argument on both sides, so one value fills
     * either language.
     */
    private static final Map<String, String> EN_ACTUALISATIONS_2610 = Ranges.mapOf(
            new Pair("Actualisations", "Updates"),
            new Pair("Catalogues, démarrage et guide des programmes", "Catalogues, startup and programme guide"),
            new Pair("FOURNISSEUR ACTIF", "ACTIVE PROVIDER"),
            new Pair("MES GUIDES (EPG)", "MY GUIDES (EPG)"),
            new Pair("GUIDE DES PROGRAMMES", "PROGRAMME GUIDE"),
            new Pair("Mise à jour des catalogues de %1$s", "Catalogue update for %1$s"),
            new Pair("Mettre à jour le fournisseur actif au démarrage", "Update the active provider at startup"),
            new Pair("Fréquence du guide du fournisseur actif, des guides de base choisis et des guides personnels.", "How often the active provider's guide, the chosen base guides and your own guides are updated."),
            new Pair("Mettre à jour tous les guides", "Update all guides"),
            new Pair("Guide du fournisseur actif, guides de base choisis et guides personnels, puis fusion avec les chaînes. Les films et séries ne sont pas rechargés.", "Active provider's guide, chosen base guides and your own guides, then merged with the channels. Movies and series are not reloaded.")
    );

    /**
     * Returns that same map on every call.
     */
    public static Map<String, String> getEN_ACTUALISATIONS_2610() {
        return EN_ACTUALISATIONS_2610;
    }
}
