/*
 * Converts the profile list to and from a tab-separated text form, links per-profile store names
 * to an id suffix, and hashes and checks four-digit PINs. encoder writes id, avatar, PIN hash or
 * "-", and name on each line, and decoder reads back those same four fields. nettoyerNom runs on
 * both sides, so a name never breaks a line. suffixe and idDeFichier are inverses for ids above 1:
 * id 3 gives "__p3", and "__p3" gives 3 back.
 */
package com.quavolix.app.profils

import java.security.MessageDigest

/**
 * Logique pure (sans Android) des profils : sérialisation de la liste (une ligne
 * tabulée par profil), noms de fichiers du classeur (suffixe par id), code PIN
 * (hash SHA-256 salé) et avatar.
 *
 * Les ids s'incrémentent à partir du plus grand id connu. Le profil d'id
 * [PRINCIPAL] a des fichiers SANS suffixe.
 */
object ProfilsLogique {
    /** Profil d'origine : fichiers sans suffixe. */
    const val PRINCIPAL = 1

    /** Nombre maximal de profils. */
    const val MAX = 8

    /** Longueur maximale d'un nom de profil. */
    const val NOM_MAX = 16

    /** Nombre d'avatars disponibles. */
    const val NB_AVATARS = 12

    /** Noms des classeurs cloisonnés par profil. */
    val NOMS_PAR_PROFIL: List<String> = listOf(
        "quavolix_favorites",
        "quavolix_films",
        "quavolix_series",
        "quavolix_resume",
        "quavolix_history",
        "quavolix_reminders",
        "quavolix_tonight",
        "quavolix_tonight_genres",
        "quavolix_tv_organization",
        "quavolix_tv_ui",
        "quavolix_replay_page",
        "quavolix_film_new",
        "quavolix_series_new",
        "quavolix_catalog_seen",
        "search_last_query",
        "parental_lock",
    )

    /** Suffixe du classeur du profil [id] : vide pour [PRINCIPAL] (fichiers d'origine). */
    fun suffixe(id: Int): String = if (id == PRINCIPAL) "" else "__p$id"

    /** Nom réel du fichier [base] pour le profil [id] (cf. [suffixe]). */
    fun nomDeFichier(base: String, id: Int): String = base + suffixe(id)

    /**
     * Id de profil porté par le suffixe `__pN` d'un nom de fichier de classeur,
     * ou null s'il n'y a pas de suffixe ou si l'id n'est pas supérieur à 1.
     */
    fun idDeFichier(nomBase: String): Int? {
        // The suffix must end the name and hold one to three digits: "quavolix_films__p12" yields
        // 12, while "__p1234" or text after the digits gives null.
        val m = Regex("__p([0-9]{1,3})$").find(nomBase) ?: return null
        // Ids 1 and 0 are rejected, because the principal profile's files carry no suffix.
        return m.groupValues[1].toIntOrNull()?.takeIf { it > 1 }
    }

    /** True si un nouveau profil peut être ajouté (sous le plafond). */
    fun peutAjouter(profils: List<Profil>): Boolean = profils.size < MAX

    /** True si des profils PEUVENT être supprimés (il en restera au moins un). */
    fun peutSupprimer(profils: List<Profil>): Boolean = profils.size > 1

    /**
     * Prochain id : au-delà du plus grand id présent et de [maxConnu], et jamais
     * inférieur à 2.
     */
    fun prochainId(profils: List<Profil>, maxConnu: Int = 0): Int =
        maxOf(maxConnu, profils.maxOfOrNull { it.id } ?: 0, PRINCIPAL) + 1

    /**
     * Nettoie un nom : séparateurs du format ligne remplacés par des espaces,
     * espaces multiples réduits, tronqué à [NOM_MAX].
     */
    fun nettoyerNom(nom: String): String {
        // Tabs, line breaks and the pipe become spaces, so a name cannot split a field or a line
        // of the encoded list; "a\tb" becomes "a b".
        val sansSep = nom.replace(Regex("[\\t\\r\\n|]"), " ")
            .trim()
            .replace(Regex(" {2,}"), " ")
        // The second trim is needed because cutting at 16 characters can leave a trailing space.
        return sansSep.take(NOM_MAX).trim()
    }

    /**
     * Décode le contenu du fichier liste. TOLÉRANT : lignes invalides, ids
     * invalides ou dupliqués ignorés ; au plus [MAX] profils. Résultat trié par id.
     */
    fun decoder(contenu: String?): List<Profil> {
        // Null or empty content yields one empty line, which fails the field check, so the default
        // principal profile is returned.
        val lignes = contenu.orEmpty().lines()
        val resultat = mutableListOf<Profil>()
        for (linea in lignes) {
            // With limit 4, any extra tab stays inside the name field instead of creating a fifth
            // field.
            val champs = linea.split('\t', limit = 4)
            if (champs.size < 4) continue
            val id = champs[0].toIntOrNull() ?: continue
            // Non-numeric ids and ids below 1 are skipped, and only the first line for a repeated
            // id is kept.
            if (id < PRINCIPAL) continue
            if (resultat.any { it.id == id }) continue
            // After MAX profiles, later lines are dropped even when valid, so file order decides
            // which profiles survive.
            if (resultat.size >= MAX) continue
            // Code PIN : uniquement un hash SHA-256 (64 hex), sinon pas de code.
            val code = champs[2].let { if (it.matches(Regex("[0-9a-f]{64}"))) it else null }
            // A missing or out-of-range avatar becomes 0, and the "-" written by encoder fails the
            // hex check, so it reads back as no PIN.
            resultat += Profil(
                id,
                nettoyerNom(champs[3]),
                avatarValide(champs[1].toIntOrNull() ?: 0),
                code,
            )
        }
        // Toujours au moins le profil principal.
        if (resultat.isEmpty()) resultat += Profil(PRINCIPAL, "", 0, null)
        // Sorting comes after the cap, so the kept profiles are the first eight in file order,
        // returned by ascending id.
        return resultat.sortedBy { it.id }
    }

    /** Encode la liste dans le format fichier (ordre des profils, un par ligne). */
    fun encoder(profils: List<Profil>): String = profils.joinToString("\n") { p ->
        // « id<TAB>avatar<TAB>codeHash|-<TAB>nom »
        val code = p.codeHash ?: "-"
        "${p.id}\t${p.avatar}\t$code\t${nettoyerNom(p.nom)}"
    }

    /** Clamp d'un avatar dans [0, NB_AVATARS). */
    fun avatarValide(index: Int): Int = if (index in 0 until NB_AVATARS) index else 0

    /** Un PIN valide = exactement 4 chiffres. */
    fun codeValide(code: String): Boolean = code.length == 4 && code.all { it in '0'..'9' }

    /** Hash SHA-256 salé du PIN (sel = préfixe de domaine). Jamais le PIN en clair. */
    fun hashCode(code: String): String {
        // The fixed prefix is hashed together with the PIN, so the same PIN always gives the same
        // hash, which codeOk compares.
        val octets = MessageDigest.getInstance("SHA-256")
            .digest(("quavoLix-profil:$code").toByteArray(Charsets.UTF_8))
        // "%02x" keeps each byte's leading zero, so the result is always 64 lowercase hex
        // characters, the only form decoder accepts.
        return octets.joinToString("") { "%02x".format(it) }
    }

    /** True si le [code] saisi déverrouille le profil (sans PIN → toujours ouvert). */
    fun codeOk(profil: Profil, code: String): Boolean = profil.codeHash == null || profil.codeHash == hashCode(code)

    /** Résultat de [choixFournisseur] : valeur à activer et valeur à retenir. */
    data class ChoixFournisseur(val activer: String?, val retenir: String?)

    /**
     * Si [secretLegacy] figure dans [profilIds], il est à activer (sauf s'il vaut
     * déjà [cleProfilActif]) ; sinon [cleProfilActif], s'il existe, est à retenir.
     */
    fun choixFournisseur(secretLegacy: String?, profilIds: List<String>, cleProfilActif: String?): ChoixFournisseur =
        if (secretLegacy != null && secretLegacy in profilIds) {
            // When secretLegacy already equals cleProfilActif, activer is null and there is
            // nothing to switch.
            ChoixFournisseur(secretLegacy.takeIf { it != cleProfilActif }, null)
        } else if (cleProfilActif != null) {
            // With no matching legacy value, the current key is the one to keep.
            ChoixFournisseur(null, cleProfilActif)
        } else {
            // Neither a matching legacy value nor an active key exists, so nothing is activated or
            // kept.
            ChoixFournisseur(null, null)
        }
}
