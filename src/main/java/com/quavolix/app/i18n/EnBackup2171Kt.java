/*
 * Supplies the English strings for the progress steps of a backup or restore as French-to-English
 * pairs in one static map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.AideRow;
import unnamed.Ranges;

/** Traductions anglaises des étapes d'une sauvegarde ou d'une restauration. */
public final class EnBackup2171Kt {

    /**
     * The rows with %1$d take one integer count. The "(s)" endings stay literal in both languages,
     * so the line reads correctly for one item or several without any plural handling.
     */
    private static final Map<String, String> EN_BACKUP_2171 = Ranges.mapOf(
            new AideRow("Restauration en cours", "Restore in progress"),
            new AideRow("Lecture de la configuration", "Reading the configuration"),
            new AideRow("Fiches films et séries", "Movie and series sheets"),
            new AideRow("Enregistrement dans quavoLix", "Saving in quavoLix"),
            new AideRow("Copie sur la TV (Documents/quavoLix)", "Copy on the TV (Documents/quavoLix)"),
            new AideRow("Demande à Android (sauvegarde Google)", "Request to Android (Google backup)"),
            new AideRow("Recherche de la clé USB", "Looking for the USB drive"),
            new AideRow("Écriture sur la clé USB", "Writing to the USB drive"),
            new AideRow("Lecture du fichier", "Reading the file"),
            new AideRow("Vérification du fichier", "Checking the file"),
            new AideRow("Remise des fournisseurs et des réglages", "Restoring providers and settings"),
            new AideRow("%1$d fiches jointes", "%1$d sheets included"),
            new AideRow("aucune fiche à joindre", "no sheets to include"),
            new AideRow("impossible (autorisation ou espace)", "not possible (permission or space)"),
            new AideRow("demandée (envoi à Google plus tard)", "requested (sent to Google later)"),
            new AideRow("aucune clé détectée par la TV", "no drive detected by the TV"),
            new AideRow("%1$d stockage(s) amovible(s)", "%1$d removable storage(s)")
    );

    /**
     * Returns the same static map on every call.
     */
    public static Map<String, String> getEN_BACKUP_2171() {
        return EN_BACKUP_2171;
    }
}
