package com.quavolix.app.backup

import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import org.json.JSONObject

/**
 * Les compte-rendus de sauvegarde (textes), tels que les voit l'utilisateur.
 */
object BackupReport {

    /** Noms des fournisseurs pris dans un point de restauration chiffré ; null s'il est illisible. */
    fun namesOfFile(fichier: ByteArray): List<String>? =
        runCatching { providerNames(RestorePointCipher.decrypt(fichier)) }
            .onFailure { Erreurs.noter("sauvegarde", "déchiffrer une sauvegarde", it) }
            .getOrNull()

    /** La ligne d'un point : marquage « la plus récente », son nom, puis son contenu. */
    fun pointLine(name: String, names: List<String>?, recente: Boolean): String {
        val prefixe = if (recente) {
            Tr.t("★ La plus récente") + "\n"
        } else {
            ""
        }
        val contenu = names?.let(::providers) ?: Tr.t("contenu illisible")
        return prefixe + name + "\n" + contenu
    }

    /**
     * Les noms des fournisseurs d'une configuration exportée (JSON, tableau « profiles »).
     * On ne retient que le « name » ; « ? » pour un nom vide, liste vide si illisible.
     */
    fun providerNames(profile: ByteArray): List<String> =
        runCatching {
            val profils = JSONObject(String(profile, Charsets.UTF_8)).getJSONArray("profiles")
            (0 until profils.length()).map { index ->
                profils.getJSONObject(index).optString("name").trim().ifEmpty { "?" }
            }
        }.onFailure { Erreurs.noter("sauvegarde", "lire les fournisseurs d'une sauvegarde", it) }
            .getOrDefault(emptyList())

    /** « 2 fournisseurs : Maison, Clair Soleil ». */
    fun providers(names: List<String>): String = when (names.size) {
        0 -> Tr.t("aucun fournisseur")
        1 -> Tr.f("1 fournisseur : %1\$s", names[0])
        else -> Tr.f("%1\$d fournisseurs : %2\$s",
            names.size,
            names.joinToString(", "))
    }

    /**
     * Bilan après une restauration : ce qui a été remis + la suite concrète.
     * @param withSheets le point contenait-il les fiches films et séries ?
     * @param needRetype fournisseurs dont le mot de passe est à retaper.
     */
    fun restored(
        names: List<String>,
        withSheets: Boolean,
        needRetype: List<String> = emptyList()
    ): String = buildString {
        append(Tr.t("Restauration terminée."))
        append("\n\n")
        append(Tr.f("Remis : %1\$s", providers(names)))
        append('\n')
        if (needRetype.isNotEmpty()) {
            append(Tr.f(
                "Mot de passe à retaper : %1\$s",
                needRetype.joinToString(", ")
            ))
            append('\n')
        }
        if (withSheets) {
            append(Tr.t(
                "Les fiches films et séries seront remises au prochain chargement du catalogue."))
            append('\n')
        }
        append('\n')
        append(if (needRetype.isEmpty())
            Tr.t(
                "Étape suivante : Connexion, vérifiez puis validez le " +
                "fournisseur ; le catalogue se recharge ensuite.")
        else
            Tr.t(
                "Étape suivante : Connexion, retapez le mot de passe puis " +
                "validez le fournisseur ; le catalogue se recharge ensuite."))
    }

    /**
     * La sauvegarde vient d'être faite : ce qu'elle contient, les avertissements
     * éventuels et les endroits où elle a été écrite.
     */
    fun saved(
        names: List<String>,
        sheetCount: Int,
        sacOk: Boolean,
        pertes: List<String> = emptyList(),
        sheetsTruncated: Boolean = false
    ): String = buildString {
        append("✓ ")
        append(Tr.t("J’ai fini votre sauvegarde."))
        append("\n\n")
        append(Tr.f("Contenu : %1\$s", providers(names)))
        append('\n')
        if (sheetCount > 0) {
            append(Tr.f("Fiches films et séries jointes : %1\$d", sheetCount))
            append('\n')
        }
        warnings(pertes, sheetsTruncated).takeIf(String::isNotEmpty)?.let { p ->
            append('\n')
            append(p)
            append('\n')
        }
        append('\n')
        append(Tr.t("Où elle a été écrite :"))
        append('\n')
        append("✓ ").append(Tr.t("dans quavoLix (liste des points de restauration)"))
        append('\n')
        append(if (sacOk) {
            "✓ " + Tr.t("sur la TV (Documents/quavoLix)")
        } else {
            "✗ " + Tr.t("sur la TV : impossible (autorisation ou espace)")
        })
        append("\n✓ ")
        append(Tr.t("demandée à Android : il l’enverra à Google plus tard, ce n’est pas immédiat"))
        append("\n\n")
        append(Tr.t(
            "Elle n’est PAS sur une clé USB. " +
            "Pour une autre TV ou une box : « Copier sur clé USB »."))
    }

    /**
     * La sauvegarde vient d'être copiée sur la clé USB : le dossier et le fichier
     * exacts, ce qu'elle contient et comment la remettre.
     */
    fun usbCopied(
        names: List<String>,
        parts: List<String>,
        dossier: String,
        withSheets: Boolean,
        pertes: List<String> = emptyList(),
        sheetsTruncated: Boolean = false
    ): String = buildString {
        append("✓ ")
        append(Tr.f(
            "J’ai fini votre copie sur la clé USB « %1\$s ».",
            parts.joinToString(Tr.t(" », « "))))
        append("\n\n")
        append(Tr.f(
            "Dossier : Documents/quavoLix\nFichier : %1\$s", dossier))
        append('\n')
        append(Tr.t("Le fichier a été relu sur la clé : taille et contenu vérifiés."))
        append('\n')
        append(Tr.f("Contenu : %1\$s", providers(names)))
        append('\n')
        if (withSheets) {
            append(Tr.t("Avec les fiches films et séries."))
            append('\n')
        }
        warnings(pertes, sheetsTruncated).takeIf(String::isNotEmpty)?.let { p ->
            append('\n')
            append(p)
            append('\n')
        }
        append('\n')
        append(Tr.t("Attendez quelques secondes avant de retirer la clé."))
        append('\n')
        append(Tr.f(
            "Pour la remettre (autre TV, box) : %1\$s › Restaurer une config › " +
            "Depuis un fichier.",
            CheminReglages.ici(DestinationReglage.SAUVEGARDE)))
    }

    /**
     * Un échec de copie sur la clé USB, avec sa cause ; « écriture refusée » si
     * aucune cause n'est connue.
     */
    fun usbFailed(pertes: List<String>): String {
        val cause = pertes.joinToString(" · ").ifBlank { Tr.t("écriture refusée") }
        return "✗ " + Tr.t("La copie sur la clé USB a échoué.") + "\n\n" +
            Tr.f("Raison : %1\$s", cause) + "\n\n" +
            Tr.t("La sauvegarde est quand même enregistrée dans quavoLix.")
    }

    /**
     * Aucune clé USB vue par la TV : le nombre de stockages amovibles vus et quoi essayer.
     */
    fun usbNone(amoviblesVus: Int): String {
        var message = "✗ "
        message += Tr.t(
            "Aucune clé USB détectée par la TV : rien n’a été " +
            "copié sur une clé."
        )
        message += "\n\n"
        message += Tr.f("Stockages amovibles vus par la TV : %1\$d.", amoviblesVus)
        message += '\n'
        message += Tr.t(
            "Branchez la clé, attendez quelques secondes, " +
            "puis réessayez. Si cela ne marche toujours pas, la TV ne " +
            "reconnaît peut-être pas cette clé : essayez un autre port " +
            "USB ou une autre clé.")
        message += "\n\n"
        return message + Tr.t("La sauvegarde est quand même enregistrée dans quavoLix.")
    }

    /**
     * Les avertissements d'une sauvegarde. Deux lignes au plus :
     * rien à dire = chaîne vide (l'appelant n'affiche pas de bloc vide).
     */
    fun warnings(pertes: List<String>, sheetsTruncated: Boolean): String {
        val sb = StringBuilder()
        if (pertes.isNotEmpty()) {
            sb.append("⚠ ").append(Tr.f(
                "Les identifiants de « %1\$s » n’ont pas pu être lus par la TV : ils " +
                "ne sont pas dans cette sauvegarde. Vous devrez les saisir de nouveau " +
                "(%2\$s).",
                pertes.joinToString(Tr.t(" », « ")),
                CheminReglages.ici(DestinationReglage.ABONNEMENTS)))
            sb.append('\n')
        }
        if (sheetsTruncated) {
            sb.append("⚠ ").append(Tr.t(
                "Toutes les fiches films et séries n’ont pas pu être jointes " +
                "(fichier trop gros). La configuration est complète ; les fiches " +
                "manquantes seront complétées de nouveau plus tard."))
            sb.append('\n')
        }
        return sb.toString().trimEnd()
    }

}
