/*
 * Turns a provider's added-date text into a label: a positive whole number is read as Unix time in
 * seconds or milliseconds and shown as day/month/year. Anything else gives the not-communicated
 * label.
 */
package com.quavolix.app.catalog;

import com.quavolix.app.i18n.Tr;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.NombreTexte;
import unnamed.StringUtils;

//  La date d'ajout d'un titre, lue chez le fournisseur. Quand elle n'est pas
//  communiquée, on le dit plutôt que d'inventer une date.
//
//  On lit une date Unix en secondes comme en millisecondes.
public final class AddedDate {
    public static final AddedDate INSTANCE = new AddedDate();

    private AddedDate() {
    }

    //  L'information à dire pour ce titre : la date lisible chez le fournisseur, ou l'aveu
    //  que rien n'est communiqué.
    public String label(String texte) {
        Long epochMs = null;
        if (texte != null) {
            // Spaces at both ends are removed before the text is parsed in base 10.
            String nettoye = StringUtils.trim(texte).toString();
            Number n = nettoye == null ? null : NombreTexte.parseNombre(10, nettoye);
            if (n != null) {
                // Zero, negative values and text that is not a number all end at the
                // not-communicated label.
                long valeur = n.longValue();
                //  Au-delà, la multiplication qui suit déborderait sans rien dire.
                if (valeur > 0 && valeur < 9223372036854775L) {
                    // Values below 100_000_000_000 are taken as seconds: 1700000000 becomes
                    // 1700000000000 ms, while a 13-digit value is used as is.
                    epochMs = valeur < 100_000_000_000L ? valeur * 1000L : valeur;
                }
            }
        }
        if (epochMs != null) {
            // A new formatter is built on each call, using Tr's locale and the default time zone.
            return Tr.INSTANCE.f("Ajouté chez le fournisseur : %1$s",
                    new SimpleDateFormat("dd/MM/yyyy", Tr.INSTANCE.locale())
                            .format(new Date(epochMs)));
        }
        return Tr.INSTANCE.t("Date d’ajout non communiquée");
    }
}
