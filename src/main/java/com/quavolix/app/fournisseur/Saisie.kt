/*
 * Normalizes what a user types or imports to add a provider. lien accepts only http or https
 * links, and serveur cuts an address down to its server root. lireFichier turns a three-line text
 * file into a Fichier whose server goes through serveur, and nomParDefaut derives a display name
 * from the host. lireFichier reports failures through Result with a translated message.
 */
package com.quavolix.app.fournisseur

import com.quavolix.app.i18n.Tr

object Saisie {

    /**
     * Chemins IPTV qui ne font pas partie de l'adresse du serveur : l'adresse
     * est coupée au premier d'entre eux qu'elle contient.
     */
    private val CHEMINS = listOf(
        "/player_api.php", "/get.php", "/panel_api.php",
        "/xmltv.php", "/c/", "/portal.php",
    )

    /**
     * Le lien sans espaces, seulement s'il commence par http:// ou https://
     * (sans tenir compte de la casse) ; null sinon.
     */
    fun lien(brut: String): String? {
        // All spaces are removed, not only those at the ends.
        val texte = brut.trim().replace(" ", "")
        return texte.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
    }

    /**
     * Un fichier texte d'au moins trois lignes non vides, dans cet ordre :
     * le serveur, l'identifiant, puis le mot de passe. La première ligne prend
     * le même chemin que l'adresse saisie dans le champ ([serveur]).
     */
    fun lireFichier(texte: String): Result<Fichier> {
        // A leading byte order mark is dropped and blank lines are skipped, so empty lines may
        // separate the values. Lines after the third are ignored.
        val lignes = texte.removePrefix("\uFEFF")
            .lines()
            .map { it.trimEnd('\r', '\n') }
            .filter { it.isNotBlank() }
        // Two non-blank lines give a failure whose message reports 2 lines found.
        if (lignes.size < 3) {
            return Result.failure(
                IllegalArgumentException(
                    Tr.f(
                        "Le fichier doit contenir 3 lignes : le serveur, " +
                            "l'identifiant, puis le mot de passe (%1\$d ligne(s) trouvée(s)).",
                        lignes.size,
                    ),
                ),
            )
        }

        val serveur = serveur(lignes[0])
        if (serveur.isEmpty() || serveur.substringAfter("://").contains(' ')) {
            return Result.failure(
                IllegalArgumentException(Tr.t("La première ligne doit être l'adresse du serveur.")),
            )
        }

        return Result.success(Fichier(serveur, lignes[1].trim(), lignes[2].trim()))
    }

    /**
     * Un nom lisible tiré de l'adresse, sans schéma, sans chemin, sans port ni
     * « www. » — « http://fournisseur.example:80/get.php?... » donne
     * « fournisseur.example ». [serveur] sert quand [saisi] est vide ; sans hôte,
     * le libellé par défaut.
     */
    fun nomParDefaut(
        saisi: String,
        serveur: String = "",
    ): String {
        val source = saisi.ifBlank { serveur }.trim()
        val hote = source
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore(':')
            .removePrefix("www.")
        return hote.ifBlank { Tr.t("Mon fournisseur") }
    }

    /**
     * La racine du serveur, telle que le champ Adresse la veut : espaces retirés,
     * http:// ajouté sans schéma, coupée au premier chemin de [CHEMINS] trouvé,
     * sans / final. Vide si le texte l'est.
     */
    fun serveur(brut: String): String {
        val texte = brut.trim().replace(" ", "")
        if (texte.isEmpty()) return ""

        var tete = if (texte.contains("://")) texte else "http://$texte"
        val depart = tete.indexOf("://") + 3
        for (chemin in CHEMINS) {
            val trou = tete.indexOf(chemin, startIndex = depart, ignoreCase = true)
            if (trou >= 0) {
                tete = tete.substring(0, trou)
                break
            }
        }
        return tete.trimEnd('/')
    }

    data class Fichier(val serveur: String, val identifiant: String, val motDePasse: String)

    /** Un lien de playlist. */
    data class Playlist(val lien: String)

}
