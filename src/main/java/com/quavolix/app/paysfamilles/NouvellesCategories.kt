/*
 * Hides categories that appear after a first recorded pass, when countries or families are already
 * removed, so that new categories follow the same choices. appliquer reads the seen ids from
 * ChoixPaysFamilles and diffs them through RegleNouvellesCategories. It fetches the names with
 * lireNoms and adds the chosen ids to the stored hidden set before scheduling a backup. Exceptions
 * are caught and passed to Erreurs.
 */
package com.quavolix.app.paysfamilles

import android.content.Context
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.OrganizationActions
import com.quavolix.app.tv.TvOrganizationStore

object NouvellesCategories {

    /**
     * Noms des catégories [ids] de la source, dans l'ordre de lecture de la base.
     */
    private fun lireNoms(
        context: Context,
        providerKey: String,
        kind: CatalogKind,
        ids: Set<String>,
    ): List<Pair<String, String>> {
        val base = AppDatabase.getInstance(context.applicationContext).readableDatabase
        // Movies and series have their own tables. Every other kind reads catalog_category,
        // limited to LIVE rows by colonneGenre.
        val table = when (kind) {
            CatalogKind.MOVIE -> "movie_categories"
            CatalogKind.SERIES -> "series_categories"
            else -> "catalog_category"
        }
        val colonneGenre =
            if (kind == CatalogKind.MOVIE || kind == CatalogKind.SERIES) "" else " AND kind='LIVE'"
        val noms = LinkedHashMap<String, String>()
        // SQL filters only by provider, and the loop filters the ids. A repeated id keeps its
        // first position in the LinkedHashMap but takes the last name read.
        base.rawQuery(
            "SELECT external_id,name FROM $table WHERE provider_key=?$colonneGenre",
            arrayOf(providerKey),
        ).use { curseur ->
            while (curseur.moveToNext()) {
                val id = curseur.getString(0)
                if (id in ids) noms[id] = curseur.getString(1) ?: ""
            }
        }
        return noms.toList()
    }

    /**
     * Masque les catégories apparues depuis le dernier passage quand des pays
     * ou des familles sont déjà enlevés, puis les note comme vues.
     */
    fun appliquer(context: Context, providerKey: String, kind: CatalogKind, ids: Collection<String>) {
        val erreur = runCatching {
            val familles = ChoixPaysFamilles(context, kind.name)
            val vues = familles.vues(providerKey)
            // With no seen set yet, this is a first pass: every current id is recorded as seen and
            // nothing is hidden.
            if (vues == null) {
                familles.noterVues(providerKey, ids)
                return
            }
            val nouvelles = RegleNouvellesCategories.INSTANCE.nouvelles(ids, vues)
            if (nouvelles.isEmpty()) return
            val paysEnleves = familles.paysEnleves(providerKey)
            val famillesMasquees = familles.famillesMasquees(providerKey)
            if (paysEnleves.isNotEmpty() || famillesMasquees.isNotEmpty()) {
                val aMasquer = RegleNouvellesCategories.INSTANCE.aMasquer(
                    lireNoms(context, providerKey, kind, nouvelles.toSet()),
                    paysEnleves,
                    famillesMasquees,
                    familles.reaffichees(providerKey),
                    kind != CatalogKind.LIVE,
                ) { OrganizationActions.countryOf(it) }
                if (aMasquer.isNotEmpty()) {
                    val store = TvOrganizationStore(context, kind.name)
                    val order = store.read(providerKey, "categories")
                    // The new ids are added to the existing hidden set, so categories hidden
                    // earlier stay hidden.
                    store.save(providerKey, "categories", order.copy(hidden = order.hidden + aMasquer))
                    BackupCoordinator.schedule(context)
                }
            }
            // Reached only without an exception, so after a failure the new ids stay unseen and
            // are checked again on the next call.
            familles.noterVues(providerKey, nouvelles)
        }.exceptionOrNull()
        if (erreur != null) {
            Erreurs.noter("paysfamilles", "masquer les nouvelles catégories", erreur)
        }
    }
}
