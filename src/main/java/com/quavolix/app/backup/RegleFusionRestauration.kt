/*
 * Merges the local backup image (a `preferences` object of files, plus a `profiles` array of
 * provider rows) with a restored backup image, and returns the merged image together with the ID
 * and key mappings it used. `associer` first pairs each backup provider with a local row or a new
 * ID. Next, `fusionner` rebuilds the rows, the identity alias table and the key translations. It
 * then merges every preference file through `fusionnerFichier`, which first rewrites backup keys
 * with `traduire` and then chooses the local or backup entry for each key. `restaurer` wraps all
 * of this so that a failed write or apply puts the local image back.
 */
package com.quavolix.app.backup

import com.quavolix.app.settings.RemiseLofa2
import com.quavolix.app.telephone.reglages.ReglagesTelephone
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object RegleFusionRestauration {
    const val PROFILS_FOURNISSEUR = "profils_fournisseur"
    const val IDENTITES = "identites_fournisseurs"
    const val SYNCHRO_IMAGE_SON = "quavolix_synchro_image_son"
    const val LISTES_VIRTUELLES = "quavolix_virtual_lists"
    /**
     * Format keys end with a numeric provider ID, so they are remapped and protected by ID rather
     * than by provider key.
     */
    const val PREFIXE_FORMAT_TV = "tv_stream_format_provider_"
    // Cles propres a l'appareil: la valeur locale est toujours gardee a la restauration.
    val LOCAUX = setOf(
        "tunnel_titres_echec",
        "tunnel_sons_refuses",
        "tunnel_direct_bouton",
    ) + ReglagesTelephone.CLES
    /**
     * Keys in this set always keep their local entry in every preference file, the same as the
     * device-specific keys.
     */
    val ANCIENNES = setOf("mode_tunnel_direct", "tunnel_direct_simple")
    private const val PREFERENCES = "preferences"
    private const val PROFILES = "profiles"
    private const val TMDB = "tmdbKey"

    /**
     * `identite` is the normalized identity string built by `identite(type, server, username,
     * playlist)`, not a provider key.
     */
    data class Fournisseur(
        val id: Long,
        val identite: String,
        val actif: Boolean,
    )

    /**
     * `ids` maps every backup row ID to its final ID, including duplicates that collapse onto an
     * earlier row. `misAJour` maps a local ID to the index of the backup row that updates it.
     * `ajoutes` maps a newly assigned ID to the index of the backup row imported under it.
     */
    data class Association(
        val ids: Map<Long, Long>,
        val misAJour: Map<Long, Int>,
        val ajoutes: Map<Long, Int>,
    )

    /**
     * `cles` maps backup provider keys to their keys after restore. `clesSauvegarde` holds those
     * target keys. `protegees` and `idsProteges` name the local-only providers whose preferences
     * must survive.
     */
    class Contexte(
        val cles: Map<String, String>,
        val ids: Map<Long, Long>,
        val clesSauvegarde: Set<String>,
        val protegees: Set<String>,
        val idsProteges: Set<Long>,
        val generationActive: (String) -> String,
    )

    /**
     * `cles`, `protegees` and `idsProteges` are the same values `fusionner` put in the `Contexte`.
     * `actif` is the final active row ID, or null when neither side has an active row.
     */
    class Resultat(
        val image: JSONObject,
        val association: Association,
        val actif: Long?,
        val cles: Map<String, String>,
        val protegees: Set<String>,
        val idsProteges: Set<Long>,
        val cleActive: String?,
    )

    /**
     * Throws a JSON exception if either side lacks `preferences` or `profiles`, or if a preference
     * entry in the backup is not an object. Nothing is written in that case, because `restaurer`
     * calls this method before its try block.
     */
    fun fusionner(
        local: JSONObject,
        distant: JSONObject,
        generationActive: (String) -> String,
    ): Resultat {
        val localPrefs = local.getJSONObject(PREFERENCES)
        val distantPrefs = distant.getJSONObject(PREFERENCES)
        val localIdentites = table(localPrefs.optJSONObject(IDENTITES))
        val distantIdentites = table(distantPrefs.optJSONObject(IDENTITES))
        /**
         * Rows that are not objects, and rows with a missing or non-positive ID, are skipped on
         * both sides.
         */
        val localProfils = lignes(local.getJSONArray(PROFILES))
        val distantProfils = lignes(distant.getJSONArray(PROFILES))
        val profilsLocaux = localProfils.map(::fournisseur)
        val profilsDistants = distantProfils.map(::fournisseur)
        val association = associer(profilsLocaux, localIdentites, profilsDistants, distantIdentites)
        /**
         * The merged alias table keeps every local entry and adds backup aliases only where they
         * cannot change the key of an identity that a local row uses now.
         */
        val clesMergees = identitesFusionnees(localIdentites, distantIdentites, profilsLocaux)
        val clesRestore = LinkedHashMap(clesMergees)
        val clesProtegees = mutableMapOf<String, String>()
        val resultatListes = mutableListOf<JSONObject>()
        /**
         * Rows are visited in ID order. Unmatched local rows are copied unchanged, and matched
         * rows take the backup's address fields and password.
         */
        localProfils.sortedBy { it.getLong("id") }.forEach { locaux ->
            val identifiant = locaux.getLong("id")
            val indexDistant = association.misAJour[identifiant]
            if (indexDistant == null) {
                resultatListes += JSONObject(locaux.toString())
                return@forEach
            }
            val distants = distantProfils[indexDistant]
            val identiteLocale = identite(locaux)
            val cleLocale = cle(identiteLocale, localIdentites)
            val profilFusionne = JSONObject(locaux.toString())
            val typeRestaure = locaux.getString("type")
            // Each address field falls back to the local value when the backup row does not have
            // it, so the identity can be computed even for partial backup rows.
            val adresseRestauree = texte(distants, "serverUrl") ?: texte(locaux, "serverUrl")
            val utilisateurRestaure = texte(distants, "username") ?: texte(locaux, "username")
            val m3uRestauree = texte(distants, "playlistUrl") ?: texte(locaux, "playlistUrl")
            val identiteReseau = identite(typeRestaure, adresseRestauree, utilisateurRestaure, m3uRestauree)
            // Une nouvelle identite deja connue localement laisse l'adresse locale en place.
            var reprendreChamps = true
            // If the restored address would produce a different key, the row keeps its local key
            // one of two ways. If that identity already has a local alias, the local address is
            // kept. Otherwise a new alias is added that points the new identity at the local one.
            if (cle(identiteReseau, clesRestore) != cleLocale) {
                if (identiteReseau in localIdentites) {
                    reprendreChamps = false
                } else {
                    clesRestore[identiteReseau] = localIdentites[identiteLocale] ?: identiteLocale
                }
            }
            if (reprendreChamps) {
                listOf("serverUrl", "username", "playlistUrl").forEach { champ ->
                    texte(distants, champ)?.let { profilFusionne.put(champ, it) }
                }
            }
            // The password is taken from the backup even when the address fields are kept local.
            texte(distants, "password")?.let { profilFusionne.put("password", it) }
            resultatListes += profilFusionne
            // Preferences in the backup that are stored under this provider's old key will be
            // renamed to the local key.
            clesProtegees[cle(identite(distants), distantIdentites)] = cleLocale
        }
        association.ajoutes.forEach { (nouvelId, indexDistant) ->
            val importe = distantProfils[indexDistant]
            resultatListes += JSONObject(importe.toString()).put("id", nouvelId)
            // For an imported row, the backup key is translated to the key it gets under the
            // merged alias table. Often these are the same, and `traduire` then skips the pair.
            clesProtegees[cle(identite(importe), distantIdentites)] = cle(identite(importe), clesRestore)
        }
        val actifLocal = localProfils.firstOrNull { it.optBoolean("active", false) }?.getLong("id")
        val actifDistant = distantProfils.firstOrNull { it.optBoolean("active", false) }?.let {
            association.ids[it.getLong("id")]
        }
        /**
         * The local active row wins. The backup's active row counts only when no local row is
         * active, and it is looked up through its remapped ID. At most one row ends up with
         * `active` true.
         */
        val actif = actifLocal ?: actifDistant
        resultatListes.forEach { it.put("active", actif != null && it.getLong("id") == actif) }

        val misAJour = association.misAJour.keys
        /**
         * Local rows that no backup row updates are protected. Their preferences are kept even
         * where the backup would replace them.
         */
        val idsProteges = profilsLocaux.map { it.id }.filterNot { it in misAJour }.toSet()
        val clesSauvegarde = clesProtegees.values.toSet()
        /**
         * A protected key that is also a restore target is dropped from `protegees`, so that the
         * backup entries for it still win.
         */
        val protegees = profilsLocaux.filter { it.id in idsProteges }.map { cle(it.identite, localIdentites) }.toSet() -
            clesSauvegarde

        val contexte = Contexte(
            cles = clesProtegees,
            ids = association.ids,
            clesSauvegarde = clesSauvegarde,
            protegees = protegees,
            idsProteges = idsProteges,
            generationActive = generationActive,
        )
        val preferencesFusionnees = JSONObject()
        /**
         * Files from both sides are merged in sorted order. The identity table is not merged entry
         * by entry; it is written out from `clesRestore`.
         */
        for (fichier in (localPrefs.keys().asSequence() + distantPrefs.keys().asSequence()).toSortedSet()) {
            val contenu = if (fichier == IDENTITES) {
                encoderTable(clesRestore)
            } else {
                fusionnerFichier(
                    fichier = fichier,
                    local = localPrefs.optJSONObject(fichier),
                    distant = distantPrefs.optJSONObject(fichier),
                    contexte = contexte,
                )
            }
            preferencesFusionnees.put(fichier, contenu)
        }

        /**
         * `schema` comes from the backup (default 1) and `createdAt` from the local image (default
         * 0). Profile rows are written sorted by ID.
         */
        val image = JSONObject()
            .put("schema", distant.optInt("schema", 1))
            .put("createdAt", local.optLong("createdAt", 0L))
            .put(PREFERENCES, preferencesFusionnees)
            .put(PROFILES, JSONArray().also { tableau -> resultatListes.sortedBy { it.getLong("id") }.forEach(tableau::put) })
        /**
         * The TMDB key is copied only when the backup has a non-null value. Otherwise the merged
         * image has no such key, even if the local image had one.
         */
        if (distant.has(TMDB) && !distant.isNull(TMDB)) image.put(TMDB, distant.getString(TMDB))
        val cleActive = resultatListes.firstOrNull { actif != null && it.getLong("id") == actif }?.let {
            cle(identite(it), clesRestore)
        }
        return Resultat(image, association, actif, clesProtegees, protegees, idsProteges, cleActive)
    }

    /**
     * Each backup row, in order, is paired with at most one free local row. The first match wins,
     * tried in this order: same key and same ID, then same key, then same raw identity. Each local
     * row can be paired only once.
     */
    fun associer(
        locaux: List<Fournisseur>,
        localIdentites: Map<String, String>,
        distants: List<Fournisseur>,
        distantIdentites: Map<String, String>,
    ): Association {
        val clesLocales = locaux.associateTo(mutableMapOf()) { it.id to cle(it.identite, localIdentites) }
        val libres = locaux.sortedBy { it.id }.toMutableList()
        val ids = mutableMapOf<Long, Long>()
        val misAJour = mutableMapOf<Long, Int>()
        val ajoutes = mutableMapOf<Long, Int>()
        val idsParCle = mutableMapOf<String, Long>()
        val idsOccupes = locaux.map { it.id }.toMutableSet()
        // Starting from the highest ID on either side means that every ID handed out later is
        // above every backup ID. Example: local IDs 1 and 2, and backup ID 2 with no match. ID 2
        // is taken, so the counter goes from 5 (the maximum, counting backup ID 5) to 6, and a
        // later unmatched backup row 5 can still keep ID 5.
        var prochainId = (locaux.map { it.id } + distants.map { it.id }).maxOrNull() ?: 0L
        distants.forEachIndexed { indexDistant, distant ->
            val clePlateforme = cle(distant.identite, distantIdentites)
            // A second backup row with the same key is not imported again. Its ID is mapped onto
            // the row chosen for the first one.
            val deja = idsParCle[clePlateforme]
            if (deja != null) {
                ids[distant.id] = deja
                return@forEachIndexed
            }
            val compatible = libres.firstOrNull { clesLocales[it.id] == clePlateforme && it.id == distant.id }
                ?: libres.firstOrNull { clesLocales[it.id] == clePlateforme }
                ?: libres.firstOrNull { it.identite == distant.identite }
            val idFinal: Long
            if (compatible != null) {
                libres.remove(compatible)
                misAJour[compatible.id] = indexDistant
                idFinal = compatible.id
            } else {
                // An unmatched backup row keeps its own ID when no local or already assigned row
                // uses it.
                if (distant.id !in idsOccupes) {
                    idFinal = distant.id
                } else {
                    prochainId++
                    while (prochainId in idsOccupes) prochainId++
                    idFinal = prochainId
                }
                idsOccupes += idFinal
                ajoutes[idFinal] = indexDistant
            }
            ids[distant.id] = idFinal
            idsParCle[clePlateforme] = idFinal
        }
        return Association(ids, misAJour, ajoutes)
    }

    /**
     * The key is the first 32 hex characters (128 bits) of the SHA-256 of the identity's alias, or
     * of the identity itself if it has no alias. An aliased identity therefore shares the key of
     * its target.
     */
    fun cle(identite: String, table: Map<String, String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((table[identite] ?: identite).toByteArray())
        return digest.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }.take(32)
    }

    /**
     * Local aliases always win. A backup alias is added for an identity that no local row
     * currently uses, or for an identity that maps to itself.
     */
    fun identitesFusionnees(
        local: Map<String, String>,
        distant: Map<String, String>,
        locaux: List<Fournisseur>,
    ): Map<String, String> {
        val resultat = LinkedHashMap(local)
        val clesLocales = locaux.map { it.identite }.toSet()
        distant.forEach { (plateforme, local) ->
            if (plateforme in resultat) return@forEach
            if (plateforme !in clesLocales || plateforme == local) resultat[plateforme] = local
        }
        return resultat
    }

    /**
     * Compares the identity, credential, status and expiry fields and the active flag of two rows.
     * A missing field equals a null one, and numbers are compared as Long values.
     */
    fun memeLigne(localPreferences: JSONObject, sauvegardePreferences: JSONObject): Boolean {
        listOf("type", "name", "serverUrl", "username", "password", "playlistUrl", "status", "expiresAt").forEach { cle ->
            if (valeur(localPreferences, cle) != valeur(sauvegardePreferences, cle)) return false
        }
        return localPreferences.optBoolean("active", false) == sauvegardePreferences.optBoolean("active", false)
    }

    /**
     * `fusionner` runs before the try block, so a merge failure writes nothing. If `ecrire` or
     * `appliquer` fails, the local image is written back and `rollback` runs. Any failure during
     * that recovery is attached as suppressed, and the original exception is rethrown.
     */
    fun restaurer(
        local: JSONObject,
        distant: JSONObject,
        generationActive: (String) -> String,
        ecrire: (JSONObject) -> Unit,
        appliquer: (Resultat) -> Unit = {},
        rollback: () -> Unit = {},
    ): Resultat {
        val resultat = fusionner(local, distant, generationActive)
        return try {
            ecrire(resultat.image)
            appliquer(resultat)
            resultat
        } catch (erreur: Exception) {
            try { ecrire(local); rollback() } catch (rollbackErreur: Exception) { erreur.addSuppressed(rollbackErreur) }
            throw erreur
        }
    }

    private fun valeur(objet: JSONObject, cle: String): Any? {
        if (!objet.has(cle) || objet.isNull(cle)) return null
        val json = objet.get(cle)
        // Numbers are reduced to Long, so an int and a long holding the same value compare equal,
        // but fractional parts are dropped.
        return if (json is Number) json.toLong() else json
    }

    private fun identite(objet: JSONObject): String = identite(
        type = objet.optString("type"),
        server = texte(objet, "serverUrl"),
        username = texte(objet, "username"),
        playlist = texte(objet, "playlistUrl"),
    )

    /**
     * Example: type XTREAM, server "s/" and user "u" give "XTREAM|s|u". Trailing slashes are
     * trimmed so they do not change the key. Any other type gives "M3U|" followed by the playlist,
     * with null treated as empty.
     */
    fun identite(type: String, server: String?, username: String?, playlist: String?): String {
        return if (type == "XTREAM") {
            "XTREAM|${server.orEmpty().trimEnd('/')}|${username.orEmpty()}"
        } else "M3U|${playlist.orEmpty()}"
    }

    private fun fournisseur(objet: JSONObject): Fournisseur = Fournisseur(
        id = objet.getLong("id"),
        identite = identite(objet),
        actif = objet.optBoolean("active", false),
    )

    private fun lignes(tableau: JSONArray): List<JSONObject> = (0 until tableau.length())
        .mapNotNull { tableau.optJSONObject(it) }
        .filter { it.optLong("id", 0L) > 0L }

    private fun texte(objet: JSONObject, cle: String): String? = if (objet.has(cle) && !objet.isNull(cle)) objet.getString(cle) else null

    /**
     * Only entries typed "string" with a non-null value are read. Any other entry is ignored, and
     * a null table yields an empty map.
     */
    private fun table(donnees: JSONObject?): Map<String, String> {
        if (donnees == null) return emptyMap()
        return donnees.keys().asSequence()
            .mapNotNull { cle -> donnees.optJSONObject(cle)?.takeIf { it.optString("type") == "string" && !it.isNull("value") }?.let { cle to it.getString("value") } }
            .toMap()
    }

    private fun encoderTable(données: Map<String, String>): JSONObject {
        val resultat = JSONObject()
        données.toSortedMap().forEach { (cle, valeur) -> resultat.put(cle, JSONObject().put("type", "string").put("value", valeur)) }
        return resultat
    }

    /**
     * Backup entries are first translated to local keys and IDs. The order of the `when` branches
     * decides which side wins for each key. A null choice leaves the key out of the merged file,
     * so the entry is deleted.
     */
    private fun fusionnerFichier(fichier: String, local: JSONObject?, distant: JSONObject?, contexte: Contexte): JSONObject {
        val source = local ?: JSONObject()
        val distant = traduire(fichier, distant ?: JSONObject(), contexte)
        val résultat = JSONObject()
        (source.keys().asSequence() + distant.keys().asSequence()).toSortedSet().forEach { cle ->
            val localEntree = source.optJSONObject(cle)
            val distantEntree = distant.optJSONObject(cle)
            val entree = when {
                // Synchro par film: la sauvegarde l'emporte, la valeur locale reste si elle n'en a pas.
                fichier == SYNCHRO_IMAGE_SON && cle.startsWith("synchro_film_") -> distantEntree ?: localEntree
                // Echecs de synchro automatique: toujours la valeur locale.
                fichier == SYNCHRO_IMAGE_SON && cle.startsWith("synchro_auto_echec_") -> localEntree
                // Cles locales, anciennes ou exclues: la valeur locale est gardee.
                cle in LOCAUX || cle in ANCIENNES || RemiseLofa2.exclue(cle) -> localEntree
                protegee(cle, contexte) -> localEntree
                // A key that mentions a restored provider key, or any remaining format key, takes
                // the backup entry. Format keys of protected IDs have already gone to the
                // protected branch above.
                contient(cle, contexte.clesSauvegarde) || cle.startsWith(PREFIXE_FORMAT_TV) -> distantEntree
                else -> valeurGenerale(localEntree, distantEntree, contexte)
            }
            if (entree != null) résultat.put(cle, entree)
        }
        return résultat
    }

    /**
     * This is a substring test: a preference key matches when the provider key appears anywhere
     * inside it.
     */
    private fun contient(cle: String, variantes: Set<String>): Boolean {
        return variantes.any(cle::contains)
    }

    /**
     * Example: with ID 3 protected, "tv_stream_format_provider_3" keeps its local entry. Other
     * keys are protected when they contain a protected provider key.
     */
    private fun protegee(cle: String, contexte: Contexte): Boolean {
        if (contient(cle, contexte.protegees)) return true
        return cle.startsWith(PREFIXE_FORMAT_TV) &&
            cle.removePrefix(PREFIXE_FORMAT_TV).toLongOrNull()?.let(contexte.idsProteges::contains) == true
    }

    /**
     * Backup provider keys are replaced by their restored keys in entry names and in string
     * values.
     */
    private fun traduire(fichier: String, tableau: JSONObject, contexte: Contexte): JSONObject {
        val remplacements = contexte.cles.filter { (ancien, nouveau) -> ancien != nouveau }
        val traduit = JSONObject()
        for (cle in tableau.keys().asSequence().toList()) {
            val entree = tableau.getJSONObject(cle)
            var nouvelleCle = remplacer(remplacements, cle)
            var nouvelleEntree = entree
            if (nouvelleCle.startsWith(PREFIXE_FORMAT_TV)) {
                // A format key whose suffix is not numeric, or whose ID has no mapping, is dropped
                // from the backup side.
                val ancienId = nouvelleCle.removePrefix(PREFIXE_FORMAT_TV).toLongOrNull() ?: continue
                val nouvelId = contexte.ids[ancienId] ?: continue
                nouvelleCle = PREFIXE_FORMAT_TV + nouvelId
            }
            if (fichier == LISTES_VIRTUELLES) {
                val parties = nouvelleCle.split('|')
                // A virtual list key must have at least three '|'-separated parts, and its second
                // part must equal the current generation for its first part. Otherwise the backup
                // entry is dropped.
                if (parties.size < 3 || contexte.generationActive(parties[0]) != parties[1]) continue
            }
            // Only "string" and "strings" values are rewritten. Entries of other types are kept as
            // they are.
            when (entree.optString("type")) {
                "string" -> if (!entree.isNull("value")) nouvelleEntree = JSONObject().put("type", "string").put("value", remplacer(remplacements, entree.getString("value")))
                "strings" -> nouvelleEntree = JSONObject().put("type", "strings")
                    .put("value", JSONArray(chaines(entree).map { remplacer(remplacements, it) }))
            }
            traduit.put(nouvelleCle, nouvelleEntree)
        }
        return traduit
    }

    /**
     * Replacements are applied one after another to the whole string, so each one sees the result
     * of the replacements before it.
     */
    private fun remplacer(remplacements: Map<String, String>, valeur: String): String {
        if (remplacements.isEmpty()) return valeur
        var résultat = valeur
        remplacements.forEach { (ancien, nouveau) ->
            résultat = résultat.replace(ancien, nouveau)
        }
        return résultat
    }

    /**
     * The backup entry wins by default. A local entry only survives for the parts of it that
     * mention a protected provider key.
     */
    private fun valeurGenerale(localEntree: JSONObject?, distantEntree: JSONObject?, contexte: Contexte): JSONObject? {
        if (localEntree == null || contexte.protegees.isEmpty()) return distantEntree
        when (localEntree.optString("type")) {
            "strings" -> {
                val protegés = chaines(localEntree).filter { contient(it, contexte.protegees) }
                if (protegés.isEmpty()) return distantEntree
                if (distantEntree != null && distantEntree.optString("type") != "strings") return distantEntree
                // Example: backup ["a","b"] and local ["b","xP"], where P is protected, give
                // ["a","b","xP"]. Backup items come first, duplicates are removed, and protected
                // local items are appended.
                val valeur = linkedSetOf<String>().also { distantEntree?.let { entree -> it += chaines(entree) }; it += protegés }
                return JSONObject().put("type", "strings").put("value", JSONArray(valeur.toList()))
            }
            "string" -> {
                if (localEntree.isNull("value")) return distantEntree
                val local = localEntree.getString("value")
                if (!contient(local, contexte.protegees)) return distantEntree
                val distant = distantEntree?.takeIf { it.optString("type") == "string" && !it.isNull("value") }?.getString("value")
                fun jsonTableau(valeur: String?): JSONArray? = if (valeur?.trim()?.firstOrNull() == '[') runCatching { JSONArray(valeur) }.getOrNull() else null
                fun jsonObjet(valeur: String?): JSONObject? = if (valeur?.trim()?.firstOrNull() == '{') runCatching { JSONObject(valeur) }.getOrNull() else null
                // For a JSON array held in a string, the local elements that are objects whose
                // `providerKey` exactly equals a protected key are appended to the backup's array.
                // When the backup has no entry at all, they form a new array.
                jsonTableau(local)?.let { localJson ->
                    val protégés = (0 until localJson.length()).map { localJson.get(it) }.filter { (it as? JSONObject)?.optString("providerKey") in contexte.protegees }
                    if (protégés.isEmpty()) return distantEntree
                    val résultat = when {
                        // If the backup entry exists but is not a string holding a JSON array, the
                        // backup entry wins unchanged.
                        distantEntree != null -> jsonTableau(distant ?: return distantEntree) ?: return distantEntree
                        else -> JSONArray()
                    }
                    protégés.forEach(résultat::put)
                    return JSONObject().put("type", "string").put("value", résultat.toString())
                }
                jsonObjet(local)?.let { localJson ->
                    val résultat = when {
                        distantEntree != null -> jsonObjet(distant ?: return distantEntree) ?: return distantEntree
                        else -> JSONObject()
                    }
                    // For a JSON object held in a string, each local field whose name contains a
                    // protected key is copied onto the backup's object and overwrites any field
                    // with the same name.
                    localJson.keys().asSequence().filter { contient(it, contexte.protegees) }.forEach { cle ->
                        résultat.put(cle, localJson.get(cle))
                    }
                    return JSONObject().put("type", "string").put("value", résultat.toString())
                }
                // Valeur simple citant un fournisseur protege: la locale reste, sauf si elle cite une cle reprise.
                if (!contient(local, contexte.clesSauvegarde)) return localEntree
                return distantEntree
            }
        }
        return distantEntree
    }

    /**
     * Array elements that are not strings are dropped, and a missing or non-array value yields an
     * empty list.
     */
    private fun chaines(objet: JSONObject): List<String> {
        val tableau = objet.optJSONArray("value") ?: return emptyList()
        return List(tableau.length()) { indice -> tableau.opt(indice) as? String }.filterNotNull()
    }
}
