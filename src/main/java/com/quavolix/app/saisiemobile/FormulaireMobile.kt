/*
 * Builds the HTML pages served to the phone and turns what the phone posts back into a connection
 * choice. page() renders a form with a hidden "t" field and a "type" radio, posted to /envoyer.
 * decoder() turns the posted body into a map, and saisie() picks the tab and validates it into a
 * Saisie.Playlist or a Saisie.Fichier. On failure, the error text can be passed back to page()
 * along with the kept values. Every page goes through cadre(), and every inserted text goes
 * through echapper().
 */
package com.quavolix.app.saisiemobile

import com.quavolix.app.fournisseur.Saisie
import com.quavolix.app.i18n.Tr
import java.net.URLDecoder

/**
 * La page que le téléphone ouvre quand on a flashé le code.
 *
 * HTML simple, rien de plus. Deux onglets, sans JavaScript ; l'onglet
 * choisi voyage avec le formulaire.
 */
object FormulaireMobile {

    /**
     * These values are both the radio values posted as "type" and the values page() and saisie()
     * compare against.
     */
    const val ONGLET_XTREAM = "xtream"
    const val ONGLET_M3U = "m3u"

    /**
     * La page avec le formulaire.
     * @param message une erreur à afficher au-dessus du formulaire ; null
     *   s'il n'y en a pas
     * @param ongletVisible l'onglet à montrer
     */
    fun page(
        miseEnScene: String,
        message: String? = null,
        serveur: String = "",
        identifiant: String = "",
        playlist: String = "",
        ongletVisible: String = ONGLET_XTREAM,
    ): String {
        val titre = Tr.t("quavoLix : mon fournisseur")
        // With no message, the box is an empty string, so nothing appears above the form.
        val boite = message
            ?.let { """<div class="erreur">${echapper(it)}</div>""" }
            .orEmpty()
        // The radios must come before .onglets and the .volet blocks as their siblings, because
        // STYLE_ONGLETS uses the ~ combinator. Xtream is checked unless ongletVisible is exactly
        // "m3u", so any other value shows Xtream. The password input never gets a value, so it
        // must be retyped after an error.
        return cadre(
            titre,
            """$STYLE_ONGLETS<h1>${echapper(Tr.t("quavoLix : mon fournisseur"))}</h1><p>${echapper(Tr.t(
                "Tapez ici les informations de votre abonnement IPTV : elles sont envoyées à la télé, qui se connecte toute seule."
            ))}</p>""" +
                """$boite<form method="post" action="/envoyer" autocomplete="off">""" +
                """<input type="hidden" name="t" value="${echapper(miseEnScene)}">""" +
                """<input class="onglet" type="radio" name="type" id="o_xtream" value="$ONGLET_XTREAM"${if (ongletVisible != ONGLET_M3U) " checked" else ""}>""" +
                """<input class="onglet" type="radio" name="type" id="o_m3u" value="$ONGLET_M3U"${if (ongletVisible == ONGLET_M3U) " checked" else ""}>""" +
                """<div class="onglets"><label for="o_xtream">${echapper(Tr.t("Xtream Codes"))}</label><label for="o_m3u">${echapper(Tr.t("Lien M3U"))}</label></div>""" +
                """<div class="volet xtream"><label>${echapper(Tr.t("Adresse du serveur"))}""" +
                """<input type="text" name="serveur" value="${echapper(serveur)}" placeholder="http://serveur.com:8080" inputmode="url" autocapitalize="none" autocorrect="off" spellcheck="false"></label>""" +
                """<label>${echapper(Tr.t("Identifiant"))}""" +
                """<input type="text" name="id" value="${echapper(identifiant)}" autocapitalize="none" autocorrect="off" spellcheck="false"></label>""" +
                """<label>${echapper(Tr.t("Mot de passe"))}""" +
                """<input type="password" name="mdp" autocapitalize="none" autocorrect="off" spellcheck="false"></label></div>""" +
                """<div class="volet m3u"><label>${echapper(Tr.t("Lien de la playlist M3U"))}""" +
                """<input type="text" name="playlist" value="${echapper(playlist)}" placeholder="https://…/liste.m3u" inputmode="url" autocapitalize="none" autocorrect="off" spellcheck="false"></label></div>""" +
                """<button type="submit">${echapper(Tr.t("Envoyer à la télé"))}</button></form>""" +
                """<p class="note">${echapper(Tr.t(
                    "Cette page ne fonctionne que sur le Wi-Fi de la maison, tant que la fenêtre est ouverte sur la télé."
                ))}</p>"""
        )
    }

    /** La page d'après l'envoi. */
    fun pageMerci(): String = cadre(
        Tr.t("quavoLix : mon fournisseur"),
        """<h1>${echapper(Tr.t("C'est envoyé !"))}</h1><p>${echapper(Tr.t(
            "Regardez la télé : la connexion démarre. Vous pouvez fermer cette page."
        ))}</p>"""
    )

    /** La page quand le lien ne vaut plus. */
    fun pageRefus(): String = cadre(
        Tr.t("quavoLix : mon fournisseur"),
        """<h1>${echapper(Tr.t("Lien plus valable"))}</h1><p>${echapper(Tr.t(
            "Sur la télé, relancez « Avec mon téléphone » et scannez le nouveau code."
        ))}</p>"""
    )

    /** Lit le corps d'un formulaire (`a=1&b=x%20y`) en table. */
    fun decoder(corps: String): Map<String, String> {
        // A repeated key keeps its last value.
        val resultat = mutableMapOf<String, String>()
        for (morceau in corps.split('&')) {
            val egal = morceau.indexOf('=')
            // This skips pieces with no '=' or with an empty key. For example, "a=1&=x&b" gives
            // only {a=1}.
            if (egal <= 0) continue
            // A piece with a malformed escape such as "%zz" makes URLDecoder throw. It is dropped
            // alone instead of failing the whole body. '+' decodes to a space, so "b=x%20y" and
            // "b=x+y" both give "x y".
            runCatching {
                val cle = URLDecoder.decode(morceau.substring(0, egal), "UTF-8")
                val valeur = URLDecoder.decode(morceau.substring(egal + 1), "UTF-8")
                resultat[cle] = valeur
            }
        }
        return resultat
    }

    /** Les champs du formulaire, redressés : la connexion s'ils sont bons, sinon l'erreur à montrer. */
    fun saisie(champs: Map<String, String>): Result<Any> {
        val playlist = champs["playlist"].orEmpty().trim()
        val type = champs["type"]
        // An explicit Xtream choice ignores any playlist text that was also filled in.
        if (type == ONGLET_XTREAM) return fichier(champs)
        // M3U with a link falls through to the link check below.
        if (type == ONGLET_M3U && playlist.isEmpty()) {
            return Result.failure(IllegalArgumentException(
                Tr.t("Collez le lien de la playlist M3U.")
            ))
        }
        // Pas d'onglet reçu : on prend ce qui est rempli, le lien d'abord
        if (playlist.isNotEmpty()) {
            // When Saisie.lien gives null, the failure carries the http/https message.
            val lien = Saisie.lien(playlist)
                ?: return Result.failure(IllegalArgumentException(
                    Tr.t("Le lien doit commencer par http:// ou https://.")
                ))
            return Result.success(Saisie.Playlist(lien))
        }
        // With neither a tab nor a link, the Xtream checks run, so the error names the server
        // field.
        return fichier(champs)
    }

    /** [saisie] pour [Formulaire.valider] : la connexion, ou l'erreur (Throwable) à montrer. */
    @JvmStatic
    fun saisieOuErreur(champs: Map<String, String>): Any = saisie(champs).fold({ it }, { it })

    /**
     * The checks run in order (server, identifier, password), and only the first missing one is
     * reported.
     */
    fun fichier(champs: Map<String, String>): Result<Any> {
        val serveur = Saisie.serveur(champs["serveur"].orEmpty())
        val identifiant = champs["id"].orEmpty().trim()
        val motDePasse = champs["mdp"].orEmpty().trim()
        return when {
            // If there is no "://", substringAfter returns the whole string, so any space in it is
            // rejected.
            serveur.isEmpty() || serveur.substringAfter("://").contains(' ') ->
                Result.failure(IllegalArgumentException(Tr.t("Écrivez l'adresse du serveur.")))
            identifiant.isEmpty() ->
                Result.failure(IllegalArgumentException(Tr.t("Écrivez l'identifiant.")))
            motDePasse.isEmpty() ->
                Result.failure(IllegalArgumentException(Tr.t("Écrivez le mot de passe.")))
            else -> Result.success(Saisie.Fichier(serveur, identifiant, motDePasse))
        }
    }

    /**
     * corps is inserted as is, so callers must escape their own text; only the title is escaped
     * here.
     */
    internal fun cadre(titre: String, corps: String): String =
        """<!doctype html><html lang="${Tr.language}"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">""" +
            """<title>${echapper(titre)}</title>""" +
            """<style>body{font-family:sans-serif;margin:0;padding:20px;background:#f4f7fc;color:#111c37}""" +
            """h1{font-size:22px;margin:0 0 6px}p{line-height:1.4}""" +
            """label{display:block;margin-top:16px;font-weight:bold}""" +
            """input[type=text],input[type=password]{width:100%;box-sizing:border-box;font-size:18px;padding:12px;margin-top:6px;border:1px solid #9aa7c0;border-radius:10px}""" +
            """button{width:100%;margin-top:22px;font-size:19px;font-weight:bold;padding:14px;border:0;border-radius:12px;background:#0070ff;color:#fff}""" +
            """.erreur{background:#ffe3e3;border-radius:10px;padding:10px;margin-top:12px}.info{background:#e3f0ff;border-radius:10px;padding:10px;margin-top:12px}""" +
            """button.second{background:#52607e}.note{font-size:14px;color:#52607e}</style></head>""" +
            """<body>$corps</body></html>"""

    /**
     * '&' is replaced first so the entities produced by the later replacements are not escaped
     * again: "<a&b>" becomes "&lt;a&amp;b&gt;". Quotes are escaped too, so values can sit inside
     * double-quoted attributes.
     */
    fun echapper(valeur: String): String = valeur
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    // Les deux onglets, tout en CSS, sans aucune ligne de JavaScript.
    private const val STYLE_ONGLETS = """<style>""" +
        """input.onglet{display:none}.onglets{display:flex;gap:8px;margin-top:18px}""" +
        """.onglets label{flex:1;margin:0;text-align:center;padding:12px 6px;border-radius:10px;background:#dfe6f3;color:#111c37}""" +
        """#o_xtream:checked~.onglets label[for=o_xtream],#o_m3u:checked~.onglets label[for=o_m3u]{background:#0070ff;color:#fff}""" +
        """.volet{display:none}#o_xtream:checked~.xtream,#o_m3u:checked~.m3u{display:block}</style>"""
}
