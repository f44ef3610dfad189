/*
 * Supplies the English strings for the summary shown after a backup or a restore: what was saved,
 * where it was written, the USB copy and its failures, and the list of restore points. They are
 * French-to-English pairs kept in one static map that is built when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/** Traductions anglaises du bilan d'une sauvegarde ou d'une restauration. */
public final class EnBackup2170Kt {

    /**
     * Placeholders follow Java's positional format: "%1$d fournisseurs : %2$s" takes an integer
     * count, then a string list, and the English "%1$d providers: %2$s" takes the same two in the
     * same order. The three provider rows cover none, exactly one, and several, so the text stays
     * grammatical with a count. The folder row has a \n on both sides to keep the folder and the
     * file name on separate lines. Curly apostrophes and guillemets are part of each French key as
     * written.
     */
    private static final Map<String, String> EN_BACKUP_2170 = Ranges.mapOf(
            new Pair("aucun fournisseur", "no provider"),
            new Pair("1 fournisseur : %1$s", "1 provider: %1$s"),
            new Pair("%1$d fournisseurs : %2$s", "%1$d providers: %2$s"),
            new Pair("Sauvegarde terminée.", "Backup finished."),
            new Pair("Contenu : %1$s", "Contents: %1$s"),
            new Pair("Fiches films et séries jointes : %1$d", "Movie and series sheets included: %1$d"),
            new Pair("Où elle a été écrite :", "Where it was written:"),
            new Pair("dans quavoLix (liste des points de restauration)", "in quavoLix (list of restore points)"),
            new Pair("sur la TV (Documents/quavoLix)", "on the TV (Documents/quavoLix)"),
            new Pair("sur la TV : impossible (autorisation ou espace)", "on the TV: not possible (permission or space)"),
            new Pair("demandée à Android : il l’enverra à Google plus tard, ce n’est pas immédiat", "requested from Android: it will send it to Google later, this is not immediate"),
            new Pair("Elle n’est PAS sur une clé USB. Pour une autre TV ou une box : « Copier sur clé USB ».", "It is NOT on a USB drive. For another TV or a box: “Copy to USB drive”."),
            new Pair("Copiée sur la clé USB « %1$s ».", "Copied to the USB drive “%1$s”."),
            new Pair("Dossier : Documents/quavoLix\nFichier : %1$s", "Folder: Documents/quavoLix\nFile: %1$s"),
            new Pair("Avec les fiches films et séries.", "With the movie and series sheets."),
            new Pair("Pour la remettre (autre TV, box) : Réglages › Sauvegarde › Restaurer une config › Depuis un fichier.", "To restore it (another TV, a box): Settings › Backup › Restore a config › From a file."),
            new Pair("Aucune clé USB détectée par la TV : rien n’a été copié sur une clé.", "No USB drive detected by the TV: nothing was copied to a drive."),
            new Pair("Stockages amovibles vus par la TV : %1$d.", "Removable storage seen by the TV: %1$d."),
            new Pair("Branchez la clé, attendez quelques secondes, puis réessayez. Si cela ne marche toujours pas, la TV ne reconnaît peut-être pas cette clé : essayez un autre port USB ou une autre clé.", "Plug in the drive, wait a few seconds, then try again. If it still does not work, the TV may not recognise this drive: try another USB port or another drive."),
            new Pair("La sauvegarde est quand même enregistrée dans quavoLix.", "The backup is still saved in quavoLix."),
            new Pair("La copie sur la clé USB a échoué.", "The copy to the USB drive failed."),
            new Pair("Raison : %1$s", "Reason: %1$s"),
            new Pair("écriture refusée", "write refused"),
            new Pair("Restauration terminée.", "Restore finished."),
            new Pair("Remis : %1$s", "Restored: %1$s"),
            new Pair("Les fiches films et séries seront remises au prochain chargement du catalogue.", "The movie and series sheets will be restored at the next catalog load."),
            new Pair("Étape suivante : Connexion, vérifiez puis validez le fournisseur ; le catalogue se recharge ensuite.", "Next step: Connection, check then validate the provider; the catalog then reloads."),
            new Pair("★ La plus récente", "★ The most recent"),
            new Pair("contenu illisible", "contents unreadable"),
            new Pair("Recherche des sauvegardes…", "Looking for backups…"),
            new Pair("Quelle configuration remettre ? Pour celle d’une clé USB : « Depuis un fichier ».", "Which configuration to restore? For one on a USB drive: “From a file”."),
            new Pair("la TV a refusé de créer le fichier sur ce stockage", "the TV refused to create the file on this storage")
    );

    /**
     * Returns the one map built when the class loads; every caller shares that object.
     */
    public static Map<String, String> getEN_BACKUP_2170() {
        return EN_BACKUP_2170;
    }
}
