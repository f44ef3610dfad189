/*
 * Supplies the English strings for the progress steps of a backup or restore as French-to-English
 * pairs in one static map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/** Traductions anglaises des étapes d'une sauvegarde ou d'une restauration. */
public final class EnBackup2171Kt {

    /**
     * The rows with %1$d take one integer count. The "(s)" endings stay literal in both languages,
     * so the line reads correctly for one item or several without any plural handling.
     */
    private static final Map<String, String> EN_BACKUP_2171 = Ranges.mapOf(
            new Pair("Restauration en cours", "Restore in progress"),
            new Pair("Lecture de la configuration", "Reading the configuration"),
            new Pair("Fiches films et séries", "Movie and series sheets"),
            new Pair("Enregistrement dans quavoLix", "Saving in quavoLix"),
            new Pair("Copie sur la TV (Documents/quavoLix)", "Copy on the TV (Documents/quavoLix)"),
            new Pair("Demande à Android (sauvegarde Google)", "Request to Android (Google backup)"),
            new Pair("Recherche de la clé USB", "Looking for the USB drive"),
            new Pair("Écriture sur la clé USB", "Writing to the USB drive"),
            new Pair("Lecture du fichier", "Reading the file"),
            new Pair("Vérification du fichier", "Checking the file"),
            new Pair("Remise des fournisseurs et des réglages", "Restoring providers and settings"),
            new Pair("%1$d fiches jointes", "%1$d sheets included"),
            new Pair("aucune fiche à joindre", "no sheets to include"),
            new Pair("impossible (autorisation ou espace)", "not possible (permission or space)"),
            new Pair("demandée (envoi à Google plus tard)", "requested (sent to Google later)"),
            new Pair("aucune clé détectée par la TV", "no drive detected by the TV"),
            new Pair("%1$d stockage(s) amovible(s)", "%1$d removable storage(s)")
    );

    /**
     * Returns the same static map on every call.
     */
    public static Map<String, String> getEN_BACKUP_2171() {
        return EN_BACKUP_2171;
    }
}
