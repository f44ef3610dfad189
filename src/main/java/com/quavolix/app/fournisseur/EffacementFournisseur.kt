/*
 * Removes a provider in two passes: retirer deletes its connection_profile row in a measured
 * database write and makes sure a remaining profile is active. effacerReglages then sweeps every
 * SharedPreferences file for the provider key, using filtrerJson for JSON list values. The
 * settings sweep runs even when choosing a new active profile fails. That failure is only logged,
 * and it yields a null actif.
 */
package com.quavolix.app.fournisseur

import android.content.Context
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.messages.Erreurs
import org.json.JSONArray
import java.io.File
import java.io.FileFilter

/** Retrait d'un fournisseur : sa connexion, puis ses traces dans les réglages. */
object EffacementFournisseur {

    private const val TRAVAIL_CONNEXION = "Suppression d'un fournisseur : connexion"

    /** Ce qui reste après le retrait : le fournisseur désormais actif, et le nombre de réglages effacés. */
    data class Instantane(val actif: ConnectionProfile?, val reglages: Int)

    /** La clé qui désigne un fournisseur dans les réglages. */
    fun cle(profile: ConnectionProfile): String = FilmRepository.providerKeyOf(profile)

    /**
     * Efface la connexion [id], active un autre fournisseur si plus aucun ne l'est,
     * puis retire des réglages ce qui porte [cle]. [avant] reçoit [cle] avant
     * toute suppression.
     */
    fun retirer(context: Context, id: Long, cle: String, avant: (String) -> Unit): Instantane {
        val app = context.applicationContext
        /**
         * Called first, so if it throws, nothing has been deleted yet.
         */
        avant(cle)
        val base = AppDatabase.getInstance(app)
        base.ecrireMesure(TRAVAIL_CONNEXION) { db ->
            db.delete("connection_profile", "id=?", arrayOf(id.toString()))
        }
        /**
         * Done after the delete and before the ProfileStore below lists profiles.
         */
        ProfileStore.invalidateCache()
        val actif = runCatching {
            val store = ProfileStore(app)
            // Plus aucun fournisseur actif : le premier de la liste le devient.
            if (store.list().none { it.active }) {
                // With remaining profiles A and B and neither active, A is activated. With no
                // profile left, nothing happens and actif ends up null.
                store.list().firstOrNull()?.let { store.activate(it.id) }
            }
            // Listed again so that the activation just made is seen.
            store.list().firstOrNull { it.active }?.profile
        }
        actif.exceptionOrNull()?.let {
            Erreurs.noter("fournisseur", "choisir un autre fournisseur actif", it)
        }
        return Instantane(actif.getOrNull(), effacerReglages(app, cle))
    }

    /**
     * Retire [cle] de tous les fichiers de réglages : les clés qui la contiennent,
     * les textes des ensembles qui la contiennent, et les entrées des listes JSON
     * dont le providerKey vaut [cle]. Rend le nombre d'éléments effacés.
     */
    private fun effacerReglages(context: Context, cle: String): Int {
        // Names are the xml files of shared_prefs without their extension. A missing directory
        // gives null and zero deletions.
        val noms = File(context.applicationInfo.dataDir, "shared_prefs")
            .listFiles(FileFilter { it.name.endsWith(".xml") })
            ?.map { it.name.removeSuffix(".xml") }
        var effaces = 0
        for (nom in noms ?: emptyList()) {
            val prefs = context.getSharedPreferences(nom, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            var modifie = false
            // A key containing cle is removed whole, whatever its value. With cle "abc", the key
            // "vu_abc" goes and counts as one.
            for ((key, value) in prefs.all) {
                if (key.contains(cle)) {
                    editor.remove(key)
                    effaces++
                } else if (value is Set<*>) {
                    val textes = value.filterIsInstance<String>()
                    val gardes = textes.filterNot { it.contains(cle) }
                    // With cle "abc", {"abc:1", "x:2"} becomes {"x:2"} and adds one. An unchanged
                    // set is skipped without a write.
                    if (gardes.size == value.size) continue
                    editor.putStringSet(key, gardes.toSet())
                    effaces += value.size - gardes.size
                } else {
                    if (value !is String || !value.contains(cle)) continue
                    val filtre = filtrerJson(value, cle)
                    if (filtre != null) {
                        editor.putString(key, filtre.first)
                        effaces += filtre.second
                    } else {
                        editor.remove(key)
                        effaces++
                    }
                }
                modifie = true
            }
            // commit writes synchronously, and only files that changed are written.
            if (modifie) editor.commit()
        }
        return effaces
    }

    /**
     * Retire d'une liste JSON les objets dont le providerKey vaut [cle] :
     * la liste restante et le nombre retiré, ou null si la valeur n'est pas
     * une liste JSON.
     */
    private fun filtrerJson(valeur: String, cle: String): Pair<String, Int>? {
        val entrees = runCatching { JSONArray(valeur) }.getOrNull() ?: return null
        val restes = JSONArray()
        var retires = 0
        for (i in 0 until entrees.length()) {
            val entree = entrees.optJSONObject(i)
            // Non-object entries, and objects with another providerKey, are kept. With cle "abc",
            // [{"providerKey":"abc"},{"providerKey":"x"}] gives [{"providerKey":"x"}] and 1.
            if (entree != null && entree.optString("providerKey") == cle) {
                retires++
            } else {
                restes.put(entrees.get(i))
            }
        }
        // The caller only passes values containing cle, so any parsed list is rewritten, even with
        // zero entries removed.
        return if (retires != 0 || valeur.contains(cle)) Pair(restes.toString(), retires) else null
    }
}
