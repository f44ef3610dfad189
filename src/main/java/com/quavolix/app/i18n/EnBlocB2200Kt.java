/*
 * Holds the English wording for messages about backup, restore, checking a file written to a
 * drive, and credential storage. The map is assigned once, when the class initialises, and is
 * handed out through a single static getter. Other code looks strings up by the French text that
 * the interface shows, so this class only supplies data and has no logic of its own.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * Traductions de l’ANGLAIS (en) — Bloc B.
 *
 *  - clé = texte FRANÇAIS exact de l’interface → valeur = traduction ANGLAISE.
 */
public final class EnBlocB2200Kt {

    private static final Map<String, String> EN_BLOC_B_2200 = Ranges.mapOf(
            new Pair("La restauration pr\u00e9c\u00e9dente avait \u00e9t\u00e9 interrompue et son filet de s\u00e9curit\u00e9 \u00e9tait illisible : il a \u00e9t\u00e9 mis de c\u00f4t\u00e9. V\u00e9rifiez votre configuration (R\u00e9glages \u203a Connexion).", "The previous restore had been interrupted and its safety copy was unreadable: it was set aside. Check your setup (Settings \u203a Connection)."),
            new Pair("Le coffre de cl\u00e9s de la TV est indisponible : le fournisseur n\u2019a pas \u00e9t\u00e9 enregistr\u00e9.", "The TV's key storage is unavailable: the provider was not saved."),
            new Pair("fichier relu incomplet (%1$d octets au lieu de %2$d)", "file read back is incomplete (%1$d bytes instead of %2$d)"),
            new Pair("fichier relu diff\u00e9rent de celui \u00e9crit", "file read back differs from the one written"),
            new Pair("(identifiants de certains fournisseurs illisibles)", "(login details of some providers unreadable)"),
            new Pair("la TV n\u2019a pas pu lister les cl\u00e9s : %1$s", "the TV could not list the drives: %1$s"),
            new Pair("la TV n\u2019a pas rendu le fichier visible", "the TV did not make the file visible"),
            new Pair("taille sur la cl\u00e9 : %1$d octets au lieu de %2$d", "size on the drive: %1$d bytes instead of %2$d"),
            new Pair("fichier introuvable \u00e0 la relecture", "file not found when read back"),
            new Pair("Le fichier a \u00e9t\u00e9 relu sur la cl\u00e9 : taille et contenu v\u00e9rifi\u00e9s.", "The file was read back from the drive: size and content checked."),
            new Pair("Attendez quelques secondes avant de retirer la cl\u00e9.", "Wait a few seconds before removing the drive."),
            new Pair("Les identifiants de \u00ab %1$s \u00bb n\u2019ont pas pu \u00eatre lus par la TV : ils ne sont pas dans cette sauvegarde. Vous devrez les saisir de nouveau (R\u00e9glages \u203a Connexion).", "The login details of \u201c%1$s\u201d could not be read by the TV: they are not in this backup. You will have to enter them again (Settings \u203a Connection)."),
            new Pair("Toutes les fiches films et s\u00e9ries n\u2019ont pas pu \u00eatre jointes (fichier trop gros). La configuration est compl\u00e8te ; les fiches manquantes seront compl\u00e9t\u00e9es de nouveau plus tard.", "Not all movie and series sheets could be attached (file too large). The configuration is complete; the missing sheets will be filled in again later."),
            new Pair("Copie enregistr\u00e9e et relue : %1$s.\nAttendez quelques secondes avant de retirer la cl\u00e9.\nPour la remettre : R\u00e9glages \u203a Sauvegarde \u203a Restaurer une config \u203a Depuis un fichier.", "Copy saved and read back: %1$s.\nWait a few seconds before removing the drive.\nTo restore it: Settings \u203a Backup \u203a Restore a configuration \u203a From a file."),
            new Pair("Coffre de s\u00e9curit\u00e9 Android indisponible sur cet appareil : les identifiants ne peuvent pas \u00eatre enregistr\u00e9s.", "The Android security vault is unavailable on this device: login details cannot be saved.")
    );

    /**
     * Returns the field itself, so every caller gets the one instance built at class
     * initialisation. Nothing is created lazily or copied per call.
     */
    public static final Map<String, String> getEN_BLOC_B_2200() {
        return EN_BLOC_B_2200;
    }
}
